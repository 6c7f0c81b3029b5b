/*
 * Opens a door over Bluetooth LE by writing one 20-byte command frame, built from a 6-character
 * device name and an 8-character card number, to a fixed GATT characteristic. onStart checks the
 * inputs, builds the frame, then connects directly to a cached device with that name or starts an
 * LE scan for it. The GATT callback discovers services, writes the frame, and closes the
 * connection 200 ms after a successful write. A delayed runnable acts as a timeout and reports
 * through the listener whether the device was never found or the link failed. Shared counters and
 * flags keep the write to once per session.
 */
package com.example.door;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;
import com.velvovex.base.BLEListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BLEOpenDoor {

	private Handler handler;
	private String bluetooth_name = null;
	private String card_num = null;
	private BLEListener bleListener;
	public static final String ACTION = "com.velvovex.service.OpenDoorService";
	private Context context;
	/**
	 * Set to true once the write has been acknowledged or the link is closed after writing; the
	 * timeout reads it so it does not report LinkFail after success.
	 */
	private boolean flag = false;
	private String txt1 = "51444444ABC00000";
	private String txt2 = "AAAAAAAAAAAAAAAAAA";
	/**
	 * Frame layout: index 0 is 0x02, indexes 1 to 18 hold 18 ASCII hex characters, and index 19 is
	 * 0x03.
	 */
	private byte[] sended = new byte[20];
	private final UUID SERVICE_UUID = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"); // 主服务的UUID;
	private final UUID CHARACTERTIC_UUID = UUID
			.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");// 蓝牙写（从手机-->外设）特征的UUID;
	private BluetoothDevice dervices = null;
	/**
	 * Counts frame writes issued in this session; the callbacks send the frame only while it is 0.
	 */
	private int num = 0;
	/**
	 * Timeout in milliseconds; the default of 6000 applies unless setStopTime is called before
	 * onStart.
	 */
	public int stopTime = 6 * 1000;
	/**
	 * Becomes 1 when a scan first matches the name, so later scan hits do not connect again and
	 * the timeout can tell "not found" from "found but failed".
	 */
	private int numm = 0;
	/**
	 * Counts disconnects before the write; the eleventh one ends the attempt with LinkFail.
	 */
	private int linkNum = 0;
	private BluetoothAdapter adapter;
	/**
	 * Cache of named devices seen in scans. resetting does not clear it, so later onStart calls
	 * can connect without scanning.
	 */
	private ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
	private boolean exist = false;
	private Runnable runnable;
	private BluetoothGatt maingatt;
	private long startTime, endTime;
	/**
	 * Handler() binds to the calling thread's Looper, so construct this on a thread that has one.
	 */
	public BLEOpenDoor(Context context) {
		this.context = context;
		runnable = new Runnable() {

			@Override
			public void run() {
				// exist is true only when the device came from the cache. In that case no scan is
				// running, so only the link result is reported.
				if (!exist) {
					adapter.stopLeScan(callback);
					linkNum = 0;
					if (maingatt != null) {
						maingatt.close();
					}
					if (numm == 0) {
						if (bleListener != null) {
							bleListener.NofindBluetooth();
						}
					} else {
						if (!flag) {
							if (bleListener != null) {
								bleListener.LinkFail();
							}
						}
					}
				} else {
					linkNum = 0;
					if (maingatt != null) {
						maingatt.close();
					}
					if (!flag) {
						if (bleListener != null) {
							bleListener.LinkFail();
						}
					}
				}

			}
		};
		handler = new Handler();
	}

	public void setBluetooth_name(String bluetooth_name) {
		this.bluetooth_name = bluetooth_name;
	}

	public void setCard_num(String card_num) {
		this.card_num = card_num;
	}

	public void setBleListener(BLEListener bleListener) {
		this.bleListener = bleListener;
	}

	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}

	/**
	 * Precondition: setBluetooth_name and setCard_num must be called first. Both lengths are read
	 * outside the try block.
	 */
	public void onStart() {
		startTime = System.currentTimeMillis();
		if (bluetooth_name.length() != 6) {
			if (bleListener != null) {
				bleListener.BluetoothNameSizeNotTheSame();
			}
			return;
		}
		if (card_num.length() != 8) {
			if (bleListener != null) {
				bleListener.Card_numSizeNotTheSame();
			}
			return;
		}
		try {
			resetting();
			// Gives 2 + 6 + 8 = 16 hex characters, which is the 8 bytes dealData reads. A non-hex
			// character makes parseInt throw, the catch swallows it, and no scan or listener call
			// happens.
			txt1 = "51" + bluetooth_name + card_num;
			dealData();
			initBluetooth();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resetting() {
		numm = 0;
		num = 0;
		flag = false;
		exist = false;
	}

	private void initBluetooth() {
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(context, "您的手机不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
		}
		final BluetoothManager bluetoothmaganer = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = bluetoothmaganer.getAdapter();
		if ((adapter != null) && adapter.isEnabled()) {
			// The timeout is posted on every path that connects or scans.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getName().equals(bluetooth_name)) {
					exist = true;
					dervices = list.get(i);
					dervices.connectGatt(context, false, gattCallback);
					break;
				}
			}
			if (!exist) {
				System.out.println(">>>>>>>开始搜索设备");
				adapter.startLeScan(callback);
			}
			handler.postDelayed(runnable, stopTime);
		} else if (adapter != null && adapter.enable()) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					adapter.startLeScan(callback);
				}
			}, 1500);
			handler.postDelayed(runnable, stopTime);
		} else {
			if (bleListener != null) {
				bleListener.BluetoothNoEnable();
			}
		}
	}

	// Frame: 0x02, then txt1 plus its XOR checksum, each byte XORed with txt2 as hex ASCII, then 0x03
	private void dealData() {
		sended[0] = 0x02;
		int check = 0;
		for (int i = 0; i < 8; i++) {
			check ^= Integer.parseInt(txt1.substring(2 * i, 2 * i + 2), 16);
		}
		// A zero checksum gets "0" appended twice, making "00". A single-digit one such as 0x7
		// becomes "07". In both cases txt1 reaches 18 characters, or 9 bytes.
		if (check == 0) {
			txt1 += Integer.toHexString(check);
			txt1 += Integer.toHexString(check);
		} else if (Integer.toHexString(check).length() < 2) {
			txt1 += "0" + Integer.toHexString(check);
		} else {
			txt1 += Integer.toHexString(check);
		}
		for (int i = 0; i < 9; i++) {
			int x = Integer.parseInt(txt1.substring(2 * i, 2 * i + 2), 16)
					^ Integer.parseInt(txt2.substring(2 * i, 2 * i + 2), 16);
			String hex = Integer.toHexString(x).toUpperCase(Locale.US);
			if (hex.length() == 1) {
				hex = "0" + hex;
			}
			// Example: an XOR result of 0x0B becomes "B", padded to "0B". The frame then holds the
			// ASCII codes of '0' and 'B', not the byte 0x0B.
			sended[2 * i + 1] = (byte) hex.charAt(0);
			sended[2 * i + 2] = (byte) hex.charAt(1);
		}
		sended[19] = 0x03;
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status,
				int newState) {
			System.out.println(">>>>>>>>>>>>onConnectionStateChange" + newState
					+ ":" + status);
			maingatt = gatt;
			// Before any write, callbacks drive connect and discover. After a write, a disconnect
			// only marks flag and closes the link 200 ms later.
			if (num < 1) {
				if (BluetoothProfile.STATE_CONNECTED == newState) {
					System.out.println(">>>>>>>>>服务搜索");
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					linkNum++;
					if (linkNum > 10) {
						gatt.close();
						linkNum = 0;
						bleListener.LinkFail();
						handler.removeCallbacks(runnable);
					} else {
						gatt.close();
						new Thread(new Runnable() {

							@Override
							public void run() {
								System.out.println(">>>>>>>重新连接");
								dervices.connectGatt(context, false,
										gattCallback);
							}
						}).run();

					}
				}
			} else {
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						flag = true;
						gatt.close();
					}
				};
				new Timer().schedule(task, 200);
			}
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>><><><><><" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// num is 1 here after the single write, so this branch runs for that write's
				// acknowledgement.
				if (num < 2) {
					TimerTask task = new TimerTask() {

						@Override
						public void run() {
							flag = true;
							if (bleListener != null) {
								bleListener.Onfinish();
							}
							handler.removeCallbacks(runnable);
							gatt.close();
							linkNum = 0;
						}
					};
					new Timer().schedule(task, 200);
				}
			} else {
				// A failed write resets num so onServicesDiscovered sends the frame again.
				num = 0;
				gatt.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			System.out.println(">>>>>>>>>找到服务" + gatt.getDevice().getName()
					+ ">>>>" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// If the service or characteristic is missing, getService or getCharacteristic
				// returns null, and the exception is caught and printed. The frame is not written
				// and num stays 0.
				if (num < 1) {
					try {
						BluetoothGattService service = gatt
								.getService(SERVICE_UUID);
						BluetoothGattCharacteristic characteristic = service
								.getCharacteristic(CHARACTERTIC_UUID);
						gatt.setCharacteristicNotification(characteristic, true);
						characteristic.setValue(sended);
						gatt.writeCharacteristic(characteristic);
						endTime = System.currentTimeMillis();
						System.out.println(">>>>>>>>>>>>>>>>>>>>>"
								+ (endTime - startTime));
						num++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				if (num < 1) {
					gatt.discoverServices();
				}
			}
		}
	};
	/**
	 * Adds each named device to the cache. It connects only to the first device whose name equals
	 * bluetooth_name exactly, stopping the scan first.
	 */
	private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			try {
				if (device.getName() != null) {
					if (!list.contains(device)) {
						list.add(device);
					}
					System.out.println(">>>>>>>" + device.getName()
							+ bluetooth_name);
					if (bluetooth_name.equals(device.getName())) {
						adapter.stopLeScan(callback);
						if (numm == 0) {
							numm++;
							dervices = device;
							new Thread(new Runnable() {

								@Override
								public void run() {
									device.connectGatt(context, false,
											gattCallback);
								}
							}).run();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}

/*
 * Opens a Bluetooth LE door controller by building a 20-byte command frame from a six-character
 * device name and an eight-character card number, then writing it to one GATT characteristic.
 * onStart resets the counters, builds the frame with dealData and hands off to initBluetooth,
 * which either connects to a device remembered in list or starts a scan. The scan callback
 * connects to the matching device, gattCallback discovers services and writes the frame, and the
 * connection is closed shortly after a successful write. A runnable posted for stopTime
 * milliseconds closes any remaining connection and reports a failure to the listener if the write
 * has not finished. The counters num, numm and linkNum and the flags flag and exist are shared by
 * all these callbacks.
 */
package com.example.door;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import com.velvovex.base.BLEListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙门禁类L
 *
 */
public class BLEOpenDoorL {
	public static final String ACTION = "com.velvovex.service.OpenDoorService";
	private Handler handler;
	private BluetoothAdapter adapter;
	private BluetoothLeScanner scanner;

	private BLEListener bleListener;
	private String bluetooth_name = null, card_num = null;

	/**
	 * Set true when a connection is closed after a successful write or after a later state change;
	 * the timeout reports LinkFail only while it is still false.
	 */
	private boolean flag = false;
	private Context context;

	/** 门禁控制指令 */
	private String txt1 = "51444444ABC00000";
	/** 蓝牙异或密钥 */
	private String txt2 = "AAAAAAAAAAAAAAAAAA";
	/**
	 * Byte 0 is 2, bytes 1 to 18 are nine XORed hex pairs stored as ASCII characters, and byte 19
	 * is 3; dealData fills it.
	 */
	private byte sended[] = new byte[20];
	private BluetoothGatt maingatt;
	private long startTime, endTime;
	private final UUID SERVICE_UUID = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private final UUID CHARACTERTIC_UUID = UUID
			.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
	private BluetoothDevice dervices = null;
	private Runnable runnable;
	/**
	 * Counts writes issued from onServicesDiscovered; once it is 1, later callbacks stop writing
	 * and connection changes only schedule a close.
	 */
	private int num = 0;
	public int stopTime = 6 * 1000;
	/**
	 * Set to 1 when the scan first matches the name, so queued scan results do not connect again;
	 * the timeout reads 0 as "never found".
	 */
	private int numm = 0;
	/**
	 * Counts reconnects after disconnects that happen before the write; the 11th such disconnect
	 * gives up.
	 */
	private int linkNum = 0;
	/**
	 * Named devices seen in any scan, kept across onStart calls so a later start can connect
	 * without scanning.
	 */
	private ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
	/**
	 * True when initBluetooth connected straight from list, which changes what the timeout
	 * reports.
	 */
	private boolean exist = false;
	// 蓝牙核心服务回调
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status,
											int newStatus) {
			System.out.println(">>>>>>>>>>>>onConnectionStateChange" + newStatus
					+ ":" + status);
			// Kept so the timeout runnable can close the latest connection.
			maingatt = gatt;
			if (num < 1) {
				if (BluetoothProfile.STATE_CONNECTED == newStatus) {
					System.out.println(">>>>>>>>>服务搜索");
					gatt.discoverServices();
				} else if (newStatus == BluetoothProfile.STATE_DISCONNECTED) {
					linkNum++;
					if (linkNum <= 10) {
						gatt.close();
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								System.out.println(">>>>>>>重新连接");
								dervices
										.connectGatt(context, false, gattCallback);
							}
						}).run();

					}else {
						gatt.close();
						linkNum=0;
						if (bleListener!=null) {
							bleListener.LinkFail();
						}
						handler.removeCallbacks(runnable);
					}
				}
			} else {
				// A state change after the write only marks the exchange done and closes the
				// connection 200 ms later.
				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {
						flag = true;
						gatt.close();

					}
				};
				Timer timer = new Timer();
				timer.schedule(timerTask, 200);
			}

		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt,
										  final BluetoothGattCharacteristic characteristic, int status) {
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>><><><><><"
					+ status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// After the single write, this reports Onfinish, cancels the timeout and closes
				// the connection 200 ms later, resetting linkNum for the next start.
				if (num < 2) {
					TimerTask timerTask = new TimerTask() {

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

					Timer timer = new Timer();
					timer.schedule(timerTask, 200);
				}
			} else {
				// Resetting num lets the next onServicesDiscovered write the frame again.
				num = 0;
				gatt.discoverServices();
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			System.out.println(">>>>>>>>>找到服务"

					+ gatt.getDevice().getName()

					+ ">>>>" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (num < 1) {
					try {
						// getService returns null when the service is absent; the resulting
						// exception is caught below and nothing is written.
						final BluetoothGattCharacteristic characteristic = gatt
								.getService(SERVICE_UUID).getCharacteristic(
										CHARACTERTIC_UUID);
						gatt.setCharacteristicNotification(characteristic, true);
						characteristic.setValue(sended);
						gatt.writeCharacteristic(characteristic);
						// Logs the milliseconds from onStart to the write request.
						endTime = System.currentTimeMillis();
						Log.i("tag", "time:" + (endTime - startTime));
						num++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// A failed discovery is retried only while no write has been issued.
				if (num < 1) {
					gatt.discoverServices();
				}

			}
		}

	};
	/** 用于启动扫描蓝牙的回调 */
	private ScanCallback callback = new ScanCallback() {

		@Override
		public void onScanFailed(int errorCode) {
			scanner.stopScan(callback);

			if (bleListener != null) {
				bleListener.NofindBluetooth();
			}
		}

		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			try {
				// Unnamed advertisers are skipped, and named ones are remembered even if they are
				// not the target.
				if (result.getDevice().getName() != null) {
					if (!list.contains(result.getDevice())) {
						list.add(result.getDevice());
					}
					System.out.println(">>>>>>>" + result.getDevice().getName()
							+ bluetooth_name);
					// Only an exact name match stops the scan and connects.
					if (bluetooth_name.equals(result.getDevice().getName())) {
						scanner.stopScan(callback);
						if (numm == 0) {
							numm++;
							dervices = result.getDevice();
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									dervices.connectGatt(context, false, gattCallback);
								}
							}).run();
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
		}
	};

	/**
	 * The Handler binds to the Looper of the constructing thread, so the timeout runs on that
	 * thread.
	 */
	public BLEOpenDoorL(Context context) {
		this.context = context;
		runnable = new Runnable() {

			@Override
			public void run() {
				// A direct connection from list had no scan to stop, so the only failure it can
				// report is LinkFail.
				if (exist) {
					linkNum=0;
					if (maingatt != null){
						maingatt.close();
					}
					if (flag == false) {
						if (bleListener != null) {
							bleListener.LinkFail();
						}
					}

				} else {
					if (scanner != null && callback != null) {
						scanner.stopScan(callback);
					}
					linkNum=0;
					if (maingatt != null) {
						maingatt.close();
					}
					// If numm is 0, the scan never matched the name; otherwise the device was
					// found but no write completed.
					if (numm == 0) {
						if (bleListener != null) {
							bleListener.NofindBluetooth();
						}
					} else {
						if (flag == false) {
							if (bleListener != null) {
								bleListener.LinkFail();
							}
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
	 * The name must be 6 characters and the card 8, so "51" + name + card gives 16 hex digits,
	 * which are the eight bytes dealData expects; set both values first.
	 */
	public void onStart() {
		startTime = System.currentTimeMillis();
		if (bluetooth_name.length() != 6) {
			if (bleListener != null) {
				bleListener.BluetoothNameSizeNotTheSame();
			}
		} else if (card_num.length() != 8) {
			if (bleListener != null) {
				bleListener.Card_numSizeNotTheSame();
			}
		} else {
			try {
				resetting();
				// For example, name "123456" and card "ABCDEF01" give "51123456ABCDEF01".
				txt1 = "51" + bluetooth_name + card_num;
				dealData();
				initBluetooth();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	/**
	 * 数值重置
	 */
	private void resetting() {
		// Clears per-attempt state; list and linkNum carry over between starts.
		numm=0;
		num=0;
		flag = false;
		exist=false;
		
	}

	private void initBluetooth() {
		// Only shows a Toast; execution continues.
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(context, "您的手机不支持蓝牙", Toast.LENGTH_SHORT)
					.show();
		}
		adapter = ((BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		scanner = adapter == null ? null : adapter.getBluetoothLeScanner(); // a phone without Bluetooth has no adapter
		if (adapter != null && adapter.isEnabled()) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getName().equals(bluetooth_name)) {
					dervices = list.get(i);
					dervices.connectGatt(context, false, gattCallback);
					exist = true;
					break;
				}
			}
			if (exist == false) {
				System.out.println(">>>>>>>开始搜索设备");
				scanner.startScan(callback);
			}
			// The timeout counts from the start of the scan or connect.
			handler.postDelayed(runnable, stopTime);
		} else {
			// enable() returns before the adapter is on, so the scanner is fetched again after
			// 1500 ms; this path always scans and never checks list.
			if (adapter != null && adapter.enable()) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						scanner = adapter.getBluetoothLeScanner();
						if (scanner != null && callback != null) {
							System.out.println(">>>>>>scanner");
							scanner.startScan(callback);
						}

					}
				}, 1500);
				handler.postDelayed(runnable, stopTime);
			} else {
				if (bleListener != null) {
					bleListener.BluetoothNoEnable();
				}

			}
		}

	}
	/**
	 * 处理向设备发送的数据
	 */
	private void dealData() {
		// 2 marks the start of the frame, and byte 19 gets 3 to mark the end.
		sended[0] = 2;
		int check = 0;
		// The checksum XORs the eight hex pairs of txt1; for example, 0x51 ^ 0x12 = 0x43.
		for (int i = 0; i < 8; i++) {
			check ^= Integer.parseInt(txt1.substring(2 * i, 2 * i + 2), 16);
		}
		// 检验码异或
		if (check == 0) {
			// A checksum of 0 appends "00", and others are padded to two digits, so 0x7 becomes
			// "07"; txt1 then holds 18 hex digits, or nine bytes.
			txt1 += Integer.toHexString(check) + Integer.toHexString(check);
		} else {
			if (Integer.toHexString(check).length() < 2) {
				txt1 += "0" + Integer.toHexString(check);
			} else {
				txt1 += Integer.toHexString(check);
			}

		}
		// 数据异或
		for (int i = 0; i < 9; i++) {
			// 用于异或校验码后的十六进制的两个数
			String asciiser = Integer.toHexString(Integer.parseInt(
					txt1.substring(2 * i, 2 * i + 2), 16)
					^ Integer
					.parseInt(txt2.substring(2 * i, 2 * i + 2), 16))
					.toUpperCase(Locale.US);
			// Each byte is XORed with the matching pair of txt2 and written as two upper-case
			// ASCII characters; for example, 0x51 ^ 0x0F = 0x5E gives '5' and 'E' (53, 69).
			if (asciiser.length() == 1) {
				// The int 0 concatenated with the string pads one digit, so "A" becomes "0A".
				asciiser = 0 + asciiser;
			}
			sended[i * 2 + 1] = (byte) asciiser.charAt(0);
			sended[i * 2 + 2] = (byte) asciiser.charAt(1);
		}
		sended[19] = 3;

	}

}

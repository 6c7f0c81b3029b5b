/*
 * Builds a 20-byte payload from the phone, IMSI, end time and secret fields, finds a BLE device
 * whose advertised name equals bluetooth_name, connects to it, writes the payload to one GATT
 * characteristic, and reports the outcome through a BLEListener. onStart checks the field lengths,
 * resets the counters, encodes the payload, and then either connects to a device cached from
 * earlier scans or starts a scan. A runnable posted on the handler acts as a timeout after
 * stopTime milliseconds. The scan callback, the GATT callback and that timeout share num, numm,
 * flag, linkNum and maingatt to choose between Onfinish, LinkFail and NofindBluetooth.
 */
package com.velvovex.base;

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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BlueBase {
	public static final String ACTION="com.velvovex.service.OpenDoorService";
	/**
	 * Defaults of "0" are one character long, so onStart rejects them until the setters supply
	 * values of the required lengths.
	 */
	private String bluetooth_name = "0";
	private String phone = "0";
	private String imsi = "0";
	private String end_time = "0";
	private String secret = "0";
	/**
	 * Only the value 1 makes dealData encode a payload; any other value leaves sended as it is.
	 */
	private int protocol;
	private BluetoothAdapter adapter;
	/**
	 * Set true once the write is confirmed or the link is wound down after writing; the timeout
	 * reports LinkFail only while this is false.
	 */
	private boolean flag = false;

	/**
	 * Starts as 20 zero bytes and is written unchanged when protocol is not 1.
	 */
	private byte[] sended = new byte[20];

	private BLEListener bleListener;
	private long startTime;
	private long endTime;
	private Context context;
	private final UUID SERVICE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private final UUID CHARACTERTIC_UUID = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");

	private BluetoothDevice dervices = null;
	private BluetoothGatt maingatt;
	/**
	 * Counts payload writes in the current attempt; once it reaches 1, state changes and service
	 * discoveries stop writing again.
	 */
	private int num = 0;
	private Runnable runnable;
	private Handler handler;
	/**
	 * Timeout in milliseconds, counted from the call to initBluetooth.
	 */
	public int stopTime = 6000;
	/**
	 * Counts scan matches, so only the first match connects; it also tells the timeout whether a
	 * scan ever saw the device.
	 */
	private int numm = 0;
	/**
	 * Reconnect attempts after a disconnect that came before the write; reset on success, on
	 * failure and by the timeout.
	 */
	private int linkNum = 0;

	/**
	 * Every named device seen by any scan, kept across onStart calls so a later start can connect
	 * without scanning.
	 */
	private ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
	private boolean exist = false;

	public BlueBase(Context context) {
		super();
		this.context = context;
		// 超时处理：未找到设备或连接未完成时回调监听
		runnable = new Runnable() {
			@Override
			public void run() {
				// exist means the device came from the cache, so no scan is running and the only
				// possible timeout outcome is LinkFail.
				if (exist) {
					linkNum = 0;
					if (maingatt != null)
						maingatt.close();
					if (!flag && bleListener != null) {
						bleListener.LinkFail();
					}
				} else {
					adapter.stopLeScan(callback);
					linkNum = 0;
					if (maingatt != null)
						maingatt.close();
					// numm separates a device that was found but never finished (LinkFail) from
					// one that never showed up (NofindBluetooth).
					if (numm != 0) {
						if (!flag && bleListener != null) {
							bleListener.LinkFail();
						}
					} else {
						if (bleListener != null) {
							bleListener.NofindBluetooth();
						}
					}
				}
			}
		};
		// A Handler built without a Looper argument binds to the constructing thread's Looper, so
		// the constructor has to run on a thread that has one.
		handler = new Handler();
	}

	/**
	 * 
	 * @param phone
	 *            手机号
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * 
	 * @param imsi
	 *            手机imsi
	 */
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	/**
	 * 
	 * @param end_time
	 *            结束时间
	 */
	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	/**
	 *             协议
	 */
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	/***
	 * 
	 * @param secret
	 *            密码
	 */
	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * 
	 * @param bluetooth_name
	 *            蓝牙名称
	 */
	public void setBluetooth_name(String bluetooth_name) {
		this.bluetooth_name = bluetooth_name;
	}

	/**
	 * @param bleListener
	 *            蓝牙监听
	 */
	public void setBleListener(BLEListener bleListener) {
		this.bleListener = bleListener;
	}

	/**
	 * 设置搜索时间
	 */
	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}

	/**
	 * 开启开门时间
	 */
	public void onStart() {

		startTime = System.currentTimeMillis();
		// The name length is checked first, so a wrong name wins over wrong phone, IMSI, end time
		// or secret lengths.
		if (bluetooth_name.length() != 6) {
			if (bleListener != null)
				bleListener.BluetoothNameSizeNotTheSame();
			return;
		}
		// 11 + 15 + 12 = 38 hex digits give 19 bytes, and a checksum byte makes 20; the 40-digit
		// secret covers the 38 digits that are used.
		if (phone.length() == 11 && imsi.length() == 15 && end_time.length() == 12 && secret.length() == 40) {

			// Any exception during setup is printed and swallowed, and the listener is not called.
			try {
				// The counters and sended have to be ready before initBluetooth, because the
				// callbacks read them.
				resetting();
				dealData();
				initBluetooth();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (bleListener != null)
				bleListener.Card_numSizeNotTheSame();
		}
	}

	/**
	 * 重置
	 */
	private void resetting() {
		numm = 0;
		num = 0;
		flag = false;
		exist = false;
	}

	/**
	 * 初始搜索蓝牙
	 */
	private void initBluetooth() {
		// The toast only informs the user; setup carries on regardless.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(context, "您的手机不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
		}
		BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = btManager.getAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			// enable() is asynchronous, so the scan waits 1500 ms while the timeout already
			// counts, leaving stopTime minus 1500 ms for scanning; the cache is skipped on this
			// path.
			if (adapter != null && adapter.enable()) {
				Handler delayHandle = new Handler();
				delayHandle.postDelayed(new Runnable() {
					@Override
					public void run() {
						adapter.startLeScan(callback);
					}
				}, 1500);
				handler.postDelayed(runnable, stopTime);
			} else {
				if (bleListener != null)
					bleListener.BluetoothNoEnable();
			}
			return;
		}
		// The first cached device with a matching name is connected directly, without a scan.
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
	}

	private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			try {
				// Devices with no name are neither cached nor matched.
				if (device.getName() != null) {
					if (!list.contains(device)) {
						list.add(device);
					}
					System.out.println(">>>>>>>" + device.getName() + bluetooth_name);
					if (bluetooth_name.equals(device.getName())) {
						adapter.stopLeScan(callback);
						if (numm == 0) {
							numm++;
							dervices = device;
							new Thread(new Runnable() {
								@Override
								public void run() {
									device.connectGatt(context, false, gattCallback);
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

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			System.out.println(">>>>>>>>>>>>onConnectionStateChange" + newState + ":" + status);
			// Kept so the timeout can close the most recent connection.
			maingatt = gatt;
			// num < 1 means the payload has not been written yet.
			if (num < 1) {
				if (BluetoothProfile.STATE_CONNECTED == newState) {
					System.out.println(">>>>>>>>>服务搜索");
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// A disconnect before the write closes the connection and reconnects to
					// dervices; disconnects 1 through 10 retry, and the 11th reports LinkFail and
					// cancels the timeout so it cannot report a second time.
					linkNum++;
					if (linkNum <= 10) {
						gatt.close();
						new Thread(new Runnable() {
							@Override
							public void run() {
								System.out.println(">>>>>>>重新连接");
								dervices.connectGatt(context, false, gattCallback);
							}
						}).run();
					} else {
						gatt.close();
						linkNum = 0;
						if (bleListener != null)
							bleListener.LinkFail();
						handler.removeCallbacks(runnable);

					}
				}
			} else {
				// After the write, any state change closes the connection 200 ms later and sets
				// flag, which stops the timeout from reporting LinkFail.
				TimerTask task = new TimerTask() {
					public void run() {
						flag = true;
						gatt.close();
					}
				};
				new Timer().schedule(task, 200);
			}
		}

		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>><><><><><" + status);
			// Onfinish runs 200 ms after a confirmed write, on the Timer thread, and also cancels
			// the timeout.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (num > 0) {
					TimerTask task = new TimerTask() {
						public void run() {
							flag = true;
							if (bleListener != null)
								bleListener.Onfinish();
							handler.removeCallbacks(runnable);
							gatt.close();
							linkNum = 0;
						}
					};
					new Timer().schedule(task, 200);
				}
			} else {
				// A failed write clears num and rediscovers services, so onServicesDiscovered
				// writes the payload again.
				num = 0;
				gatt.discoverServices();
			}
		}

		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			System.out.println(">>>>>>>>>找到服务" + gatt.getDevice().getName() + ">>>>" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (num < 1) {
					try {
						// If the service or characteristic is missing, the exception is caught,
						// num stays 0, nothing is written, and the timeout later reports LinkFail.
						BluetoothGattService Service = gatt.getService(SERVICE_UUID);
						final BluetoothGattCharacteristic chara = Service.getCharacteristic(CHARACTERTIC_UUID);
						gatt.setCharacteristicNotification(chara, true);
						chara.setValue(sended);
						gatt.writeCharacteristic(chara);
						// Logs the time from onStart to the write request.
						endTime = System.currentTimeMillis();
						System.out.println(">>>>>>>>>>>>>>>>>>>>>" + (endTime - startTime));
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
	 * Must run before initBluetooth, because a write can start once services are discovered.
	 */
	private void dealData() {
		if (protocol == 1)
			sended = Protocol.pro(phone, imsi, end_time, secret);

	}
}

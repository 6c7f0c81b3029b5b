// Stands in for the door lock device: a lock in the phone's Bluetooth range, played over Robolectric's Bluetooth shadows.
package com.velvovex.door;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A door lock with a Bluetooth name (6 hex digits) and the card number it opens for (8 hex digits).
 * Between start() and stop() it is in range:
 * - it answers BLE scans (BluetoothAdapter.startLeScan and BluetoothLeScanner.startScan) with its
 *   device every 100 ms, and is paired with the phone (in getBondedDevices()) for the classic path;
 * - GATT: it accepts the connection and offers service 0000ffe1 with the writable characteristic
 *   0000ffe3; a written frame is checked, and the write is answered GATT_SUCCESS (the door opens)
 *   or GATT_FAILURE (refused);
 * - RFCOMM (createRfcommSocket, as TraditionOpenDoor calls it by reflection): the frame written to
 *   the socket opens the door or is ignored. This needs {@code @Config(shadows = DoorLock.Rfcomm.class)}.
 * The frame is 0x02, nine bytes as hex ASCII each XORed with 0xAA (0x51, the name's 3 bytes, the
 * card's 4 bytes, the XOR of those 8), then 0x03.
 * Radio answers arrive on the main looper 50 ms later: advance it with
 * shadowOf(getMainLooper()).idleFor(...).
 */
public class DoorLock {

	private static final UUID SERVICE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
	private static final long LATENCY = 50, ADVERTISE = 100;

	private final String name;
	private final byte[] key;
	private final List<byte[]> received = new ArrayList<byte[]>();
	private int opened;
	private volatile boolean started;
	private BluetoothDevice device;
	private final Handler radio = new Handler(Looper.getMainLooper());
	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			advertise();
			radio.postDelayed(this, ADVERTISE);
		}
	};

	public DoorLock(String name, String card) {
		this.name = name;
		this.key = frame(name, card);
	}

	/** Brings the lock into range; returns itself. */
	public DoorLock start() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(String.format("D0:0B:%02X:%02X:%02X:%02X",
				name.hashCode() >>> 24, (name.hashCode() >> 16) & 0xFF, (name.hashCode() >> 8) & 0xFF, name.hashCode() & 0xFF));
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(name);
		shadow.setBondState(BluetoothDevice.BOND_BONDED);
		shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				link(gatt);
			}
		});
		if (shadow instanceof Rfcomm) {
			((Rfcomm) shadow).lock = this;
		}
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		started = true;
		radio.postDelayed(advertise, ADVERTISE);
		return this;
	}

	/** Takes the lock out of range. */
	public void stop() {
		started = false;
		radio.removeCallbacks(advertise);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.remove(device);
		((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
	}

	/** The frames written to the lock, oldest first. */
	public synchronized List<byte[]> received() {
		return new ArrayList<byte[]>(received);
	}

	/** How many times the door has opened. */
	public synchronized int opened() {
		return opened;
	}

	private void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowAdapter.getLeScanCallbacks())) {
			callback.onLeScan(device, -60, new byte[0]);
		}
		BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
		if (scanner != null) {
			ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
			for (ScanCallback callback : new ArrayList<ScanCallback>(shadowScanner.getScanCallbacks())) {
				callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
			}
		}
	}

	/** A phone connects: the lock's GATT server answers through the callback the phone gave. */
	private void link(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		final BluetoothGattCallback phone = shadow.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadow.addDiscoverableService(service);
		// the shadow reports discovery and writes here; the lock answers them after its latency
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onServicesDiscovered(final BluetoothGatt g, final int status) {
				answer(shadow, new Runnable() {
					@Override
					public void run() {
						phone.onServicesDiscovered(g, status);
					}
				});
			}

			@Override
			public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, int status) {
				final int answer = receive(characteristic.getValue()) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
				answer(shadow, new Runnable() {
					@Override
					public void run() {
						phone.onCharacteristicWrite(g, characteristic, answer);
					}
				});
			}
		});
		answer(shadow, new Runnable() {
			@Override
			public void run() {
				phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
						started ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
			}
		});
	}

	/** Delivers an answer after the radio's latency, unless the phone has closed the link. */
	private void answer(final ShadowBluetoothGatt link, final Runnable answer) {
		radio.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!link.isClosed()) {
					answer.run();
				}
			}
		}, LATENCY);
	}

	/** Checks a frame: the door opens when it carries this lock's name and card. */
	private synchronized boolean receive(byte[] frame) {
		received.add(frame == null ? new byte[0] : frame.clone());
		boolean right = started && Arrays.equals(frame, key);
		if (right) {
			opened++;
		}
		return right;
	}

	private static byte[] frame(String name, String card) {
		byte[] frame = new byte[20];
		frame[0] = 0x02;
		frame[19] = 0x03;
		String data = "51" + name + card;
		int check = 0;
		for (int i = 0; i < 8; i++) {
			check ^= Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
		}
		data += String.format("%02X", check);
		for (int i = 0; i < 9; i++) {
			String hex = String.format("%02X", Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16) ^ 0xAA);
			frame[2 * i + 1] = (byte) hex.charAt(0);
			frame[2 * i + 2] = (byte) hex.charAt(1);
		}
		return frame;
	}

	/** The classic path: a socket to a started lock hands what is written to it to the lock. */
	@Implements(BluetoothDevice.class)
	public static class Rfcomm extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice real;
		private DoorLock lock;

		@Implementation
		protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
			final DoorLock to = lock;
			if (to == null || !to.started) {
				throw new IOException("no door lock at " + real.getAddress());
			}
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			shadow.setOutputStream(new PipedOutputStream() {
				@Override
				public void write(byte[] b, int off, int len) {
					to.receive(Arrays.copyOfRange(b, off, off + len));
				}
			});
			return socket;
		}
	}
}

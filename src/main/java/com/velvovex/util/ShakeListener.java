/*
 * Turns accelerometer readings into shake callbacks. If the device has an accelerometer, the
 * constructor registers this object at game rate and never unregisters it. onSensorChanged keeps
 * at most one sample per SAMPLE_INTERVAL and compares it with the previous kept sample. It fires
 * onShake when the change is above the threshold and the last shake was more than SHAKE_GAP ago.
 */
package com.velvovex.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇监听：创建时即注册加速度传感器。
 * 两次采样（间隔至少 70 ms）之间加速度变化量超过 SHAKE_THRESHOLD 即为一次摇动，
 * 之后 SHAKE_GAP ms 内不再回调，一次摇动只开一次门。
 */
public class ShakeListener implements SensorEventListener {
	// 加速度变化阈值 m/s²（x、y、z 变化量的模）
	private static final float SHAKE_THRESHOLD = 14f;
	// 两次采样的最小间隔 ms
	private static final long SAMPLE_INTERVAL = 70;
	// 两次回调的最小间隔 ms
	private static final long SHAKE_GAP = 1500;

	private OnShakeListener onShakeListener;
	private float lastX, lastY, lastZ;
	private long lastSampleTime;
	/**
	 * Starts at 0, so the first real shake is never held back by the gap.
	 */
	private long lastShakeTime;

	public ShakeListener(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
		if (now - lastSampleTime < SAMPLE_INTERVAL) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The first kept sample only seeds lastX, lastY and lastZ, because comparing it with the
		// zero start values would not be a real change.
		boolean first = lastSampleTime == 0;
		float dx = x - lastX;
		float dy = y - lastY;
		float dz = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;
		lastSampleTime = now;
		if (first) {
			return;
		}
		// Example: going from (0, 9.8, 0) to (10, 0, 10) gives sqrt(100 + 96.04 + 100), about
		// 17.2, which is above 14 and counts as a shake.
		double change = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (change > SHAKE_THRESHOLD && now - lastShakeTime > SHAKE_GAP) {
			lastShakeTime = now;
			if (onShakeListener != null) {
				onShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		void onShake();
	}
}

package com.example.door;

/**
 * 门禁操作监听
 *
 */
public interface TraditionListener {

	/** 蓝牙名称不正确（两个名称，长度一致） */
	public void BluetoothNameSizeNotTheSame();

	/** 卡号不正确 */
	public void Card_numSizeNotTheSame();

	/** 没能通信 */
	public void NoLink();

	/** 不存在附近 */
	public void NoFind();

	/** 蓝牙没打开 */
	public void BluetoothNoEnable();

	/** 传输完成 */
	public void Finish();
}

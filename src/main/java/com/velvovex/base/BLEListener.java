package com.velvovex.base;

public interface BLEListener {
	
	//结束连接
	void Onfinish();
	//连接失败
	void LinkFail();
	//指定的手机号等参数长度不对
	void Card_numSizeNotTheSame();
	//指定的蓝牙名长度不同
	void BluetoothNameSizeNotTheSame();
	//未打开蓝牙
	void BluetoothNoEnable();
	//未找到蓝牙
	void NofindBluetooth();
}

/*
 * Opens a door over Bluetooth by building a 20-byte frame from a six-character device name and an
 * eight-character card number, then writing it over an RFCOMM socket to the device with that name.
 * onStart checks both lengths, clears the flags of the last attempt, builds the frame with
 * dealData and calls initBluetooth, which switches the adapter on if needed and searches the
 * bonded devices on a worker thread. If no bonded device matches, DeviceReceiver runs discovery
 * and bonding, and its own worker threads send the frame once the device is bonded. A timeout
 * Runnable posted on the Handler stops every send loop through the down flag and reports failure.
 * Each success path removes that timeout and calls Finish on a worker thread.
 */
package com.example.door;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 用这个类只需要传入蓝牙名和卡号，其他都不用管
 */
public class TraditionOpenDoor {
	private String bluetooth_name=null;
	private String card_num=null;;
	/**
	 * Set when the target name is found among bonded devices; the timeout uses it to choose NoLink
	 * over NoFind.
	 */
	private boolean flag;
	private boolean send;
	/**
	 * Set when discovery reports the target; while false, each finished discovery starts a new
	 * one.
	 */
	private boolean find;
	/**
	 * Set once discovery has started; when true, the timeout always reports NoFind.
	 */
	private boolean check;
	/**
	 * Counts createBond requests; it is set to zero only in the constructor, so the limit of three
	 * spans every onStart on this instance.
	 */
	private int checkNum;
	private long startTime;
	private long endTime;
	/**
	 * Milliseconds until the timeout fires; it is read when initBluetooth posts the timeout, so it
	 * must be set before onStart to affect that attempt.
	 */
	public int stopTime=6000;
	private Context context;
	 private DeviceReceiver deviceReceiver;
	 private IntentFilter intentFilter = new IntentFilter();
	 private BluetoothAdapter adapter;
	 /**
	  * onStart replaces this with "51" plus the name plus the card number (16 hex characters), and
	  * dealData appends a two-character checksum.
	  */
	 private String txt1="51444444ABC00000";
	 /**
	  * Mask XORed pair by pair with the 18 characters of txt1 in dealData, so it needs at least 18
	  * hex characters.
	  */
	 private String txt2="AAAAAAAAAAAAAAAAAA";
	 private Handler handler;
	 /**
	  * Set by the timeout; it is volatile because the send loops on worker threads poll it to stop
	  * retrying.
	  */
	 private volatile boolean down;
	 /**
	  * Frame of 20 bytes: 0x02, nine hex pairs as 18 ASCII bytes, then 0x03.
	  */
	 private byte[] sended=new byte[20];
	 /**
	  * Target found by discovery; the receiver's bond and send steps all act on this field.
	  */
	 public BluetoothDevice devices = null;  
	 private Runnable runnable;
	 public TraditionListener traditionListener;
	 
	 public void setTraditionListener(TraditionListener traditionListener) {
		this.traditionListener = traditionListener;
	}
	public void setBluetooth_name(String bluetooth_name) {
		this.bluetooth_name = bluetooth_name;
	}
	public void setCard_num(String card_num) {
		this.card_num = card_num;
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be constructed on a thread
	 * that has one; the timeout Runnable runs there.
	 */
	public TraditionOpenDoor(Context context) {
		flag=false;
		send=false;
		find=false;
		down=false;
		check=false;
		checkNum=0;
		this.context=context;
		runnable=new Runnable() {
			
			@Override
			public void run() {
				// Runs stopTime ms after posting unless a success removed it first. Setting down
				// ends each send loop at its next check, and close() unregisters the receiver. For
				// example, if a bonded target was found but every connect failed, flag is true and
				// check is false, so NoLink is reported; if no bonded device matched, discovery
				// ran and set check, so NoFind is reported.
				down=true;
				close();
				if (!check) {
					if (flag) {
						if (traditionListener!=null) {
							traditionListener.NoLink();
						}
					}else {
						if (traditionListener!=null) {
							traditionListener.NoFind();
						}
					}
				}else {
					if (traditionListener!=null) {
						traditionListener.NoFind();
					}
				}
			}
		};
		handler=new Handler();
	}
	public int getStopTime() {
		return stopTime;
	}
	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}
	/**
	 * Both setters must be called first, because a null name or card throws NullPointerException
	 * at length(). Example: name "A1B2C3" and card "12345678" pass both checks and give txt1
	 * "51A1B2C312345678".
	 */
	public void onStart(){
		startTime=System.currentTimeMillis();
		if (bluetooth_name.length()!=6) {
			if (traditionListener!=null) {
				traditionListener.BluetoothNameSizeNotTheSame();
			}
		}else {
		 if (card_num.length()!=8) {
			 if (traditionListener!=null) {
					traditionListener.Card_numSizeNotTheSame();
				}
		}else {
			// resetting clears the flags from a previous attempt; checkNum is not among them.
			resetting();
			txt1="51"+bluetooth_name+card_num;
			// dealData must run after txt1 is rebuilt and before any send thread starts, since
			// those threads write sended as it stands.
			dealData();
			initBluetooth(); 
			}
		}
	 }
 	//初始化蓝牙模块操作
 		private void initBluetooth(){
 			// With no adapter, nothing else happens: no timeout is posted and the listener is
 			// never called.
 			adapter = BluetoothAdapter.getDefaultAdapter();
 			if (adapter!=null) {  //手机上有蓝牙模块
 				
 	 	         if(!adapter.isEnabled()){  //蓝牙未开启时先尝试开启
 	 	             // enable() only starts switching the adapter on and returns whether that
 	 	             // began, so the bonded search waits 1000 ms on a new Handler.
 	 	             if(adapter.enable()){ 
 	 	            	// The timeout is posted before the 1000 ms wait, so the wait counts
 	 	            	// against stopTime.
 	 	            	handler.postDelayed(runnable, stopTime);
 	                 new Handler().postDelayed(new Runnable(){  //等待蓝牙开启后再查找设备
 	                     public void run() {
 	                    // Connect attempts block, so the search and the send run off the Handler's
 	                    // thread.
 	                    new Thread(new Runnable() {
 							
 							@Override
 							public void run() {
 								 BluetoothDevice device = null;  
 			                     // Each bonded device is compared by name. A match sets flag, and
 			                     // connecting is retried until the frame is sent or the timeout
 			                     // sets down.
 			                     for(BluetoothDevice it: adapter.getBondedDevices()){  //先看表面这些配对的设备中是否有我们想要的设备
 			                         System.out.println(">>>>>>>>>>>" + it.getName());  
 			                         String name = it.getName();  
 			                         if (bluetooth_name.equals(name)) {  
 			                             device = it;  
 			                             flag=true;
 			                             while (send==false&&down==false) {  
 		                                     try {  //找到设备后尝试控制开关
 		                                    	// createRfcommSocket is called by reflection with
 		                                    	// channel 1. A failed connect closes the socket and
 		                                    	// rethrows, so the catch below logs the error and
 		                                    	// the loop tries again at once.
 		                                    	Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });  
 		                                    	final BluetoothSocket socket = (BluetoothSocket)m.invoke(device, Integer.valueOf(1)); 
 		                                    	 try { socket.connect(); } catch (IOException e) { socket.close(); throw e; }  
 			                                     final OutputStream outputStream = socket.getOutputStream(); 
 			                                     outputStream.write(sended);							                                     
 			                                      send=true;
 			                                     // Removing the timeout after the write stops it from
 			                                     // setting down and from reporting failure.
 			                                     handler.removeCallbacks(runnable);
 			                                     if (traditionListener!=null) {
 			                                     	System.out.println(">>>>kaimen");
 			 									   	traditionListener.Finish();
 												    }
 			                                     endTime=System.currentTimeMillis()-startTime;
 			                                     System.out.println(">>>>>>>>>"+endTime);
 			                                    // The stream and socket stay open for 200 ms after
 			                                    // the write; then a Timer thread closes them.
 			                                    TimerTask timerTask=new TimerTask() {
 			 										
 			 										@Override
 			 										public void run() {
 			 											try {
 			 												if (outputStream!=null) {
 			 													outputStream.close();
 			 												}
 			 												if (socket!=null) {
 			 													socket.close();
 			 												}
 			 											} catch (IOException e) {
 			 												e.printStackTrace();
 			 											}
 			 										}
 			 									};
 			 									new Timer().schedule(timerTask, 200L);
 			                                     break;
 		                                     } catch (Exception e) {  
 		                                         System.out.println(">>>>>>>>>>連接失敗");  
 		                                         e.printStackTrace();  
 		                                     }  
 		                                 }  
 			                         	}
 			                         }  
 		                         // Reached only when no bonded device had the target name; the
 		                         // receiver then handles the found, bond-changed and
 		                         // discovery-finished broadcasts.
 		                         if (!flag) {
 		                        	     System.out.println(">>>>>>>>>>>>广播开启111");
 			                         deviceReceiver = new DeviceReceiver(); //没找到的话广播搜索并配对，发送成功后调用close()取消注册  
 			                         intentFilter.addAction("android.bluetooth.device.action.FOUND");  
 			                         intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");  
 			                         intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");  
 			                         context.registerReceiver(deviceReceiver, intentFilter);  
 			                         adapter.startDiscovery();
 			                         check=true;
									}
							}
						}).start();
 	                   
 	                 }  
 	                 }, 1000);
 	             }else {//打开蓝牙错误
 	            	 if (traditionListener!=null) {
 	            		traditionListener.BluetoothNoEnable();
 	            		handler.removeCallbacks(runnable);
					}
 	                 }
 	         }else{//蓝牙已经打开
 	        	// Same flow as the branch above but without the 1000 ms wait; here the timeout is
 	        	// removed before send is set.
 	        	handler.postDelayed(runnable, stopTime);
 	        	new Thread(new Runnable() {
					
					@Override
					public void run() {
						BluetoothDevice device = null;  
 	                     for(BluetoothDevice it: adapter.getBondedDevices()){  //先看表面这些配对的设备中是否有我们想要的设备
 	                         System.out.println(">>>>>>>>>>>" + it.getName());  
 	                         String name = it.getName();  
 	                         if (bluetooth_name.equals(name)) {  
 	                             device = it;  
 	                             flag=true;
 	                             while (send==false&&down==false) {  
                                     try {  //找到设备后尝试控制开关
                                    	Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });  
                                    	final BluetoothSocket socket = (BluetoothSocket)m.invoke(device, Integer.valueOf(1)); 
                                    	 try { socket.connect(); } catch (IOException e) { socket.close(); throw e; }  
	                                     final OutputStream outputStream = socket.getOutputStream(); 
	                                     outputStream.write(sended);							                                     
	                                     handler.removeCallbacks(runnable);
	                                     send=true;
	                                     if (traditionListener!=null) {
                                     		System.out.println(">>>>kaimen");
											traditionListener.Finish();
										}
	                                     endTime=System.currentTimeMillis()-startTime;
	                                     System.out.println(">>>>>>>>>time:"+endTime);
	                                     TimerTask timerTask=new TimerTask() {
											
											@Override
											public void run() {
												try {
													if (outputStream!=null) {
														outputStream.close();
													}
													if (socket!=null) {
														socket.close();
													}
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										};
										new Timer().schedule(timerTask, 200L);
	                                     break;
                                     } catch (Exception e) {  
                                         System.out.println(">>>>>>>>>>連接失敗");  
                                         e.printStackTrace();  
                                     }  
                                 }  
	                         	}
	                         }  
                         Log.i("tag", ">>>"+flag);
                         if (!flag) {
		                         deviceReceiver = new DeviceReceiver(); //没找到的话广播搜索并配对，发送成功后调用close()取消注册  
		                         intentFilter.addAction("android.bluetooth.device.action.FOUND");  
		                         intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");  
		                         intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");  
		                         context.registerReceiver(deviceReceiver, intentFilter);
		                         System.out.println(">>>>>>>>>>>>广播开启");
		                         adapter.startDiscovery(); 
		                         check=true;
		                         }
					}
				}).start();
 	         }
 			}
 		}
	 		 
 		  /**
 		   * Handles discovery, bonding and sending for a target that was not bonded at start. Any
 		   * exception inside, including reflection failures, is printed and dropped.
 		   */
 		  private class DeviceReceiver extends BroadcastReceiver {  
 		        @Override  
 		        public void onReceive(Context context, Intent intent) {  
 		         try {
 		        	 String action = intent.getAction();  
 		             System.out.println(">>>>>>>>"+action);  
 		            if (BluetoothDevice.ACTION_FOUND.equals(action)) { //发现设备  
 		                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  
 		                System.out.println(">>>>>>>>>"+device.getName());  
 		                if (bluetooth_name.equals(device.getName())) { //找到想要的设备  
 		                    // Discovery is cancelled once the target is seen, and find stops the
 		                    // restart on DISCOVERY_FINISHED.
 		                    adapter.cancelDiscovery();  //扫描到目标设备，停止继续扫描 
 		                    devices = device;  
 		                    find=true;
 		                    // An unbonded target gets a createBond request, at most three over the
 		                    // instance's life; the result comes back as a BOND_STATE_CHANGED
 		                    // broadcast.
 		                    if (devices.getBondState() == BluetoothDevice.BOND_NONE) {  //没配过对，且没超过3次  
 		                        if (checkNum < 3) {  
 		                            Method createBondMethod = BluetoothDevice.class.getMethod("createBond");  
 		                            createBondMethod.invoke(devices);  
 		                            checkNum++;  
 		                        }  
 		                    } else if (devices.getBondState() == BluetoothDevice.BOND_BONDED) {  //配过了，开始发送控制指令  
 		                    	// Same retry loop as the bonded path, but after the write close()
 		                    	// also unregisters this receiver, so no later broadcast starts
 		                    	// another send thread.
 		                    	new Thread(new Runnable() {
									
									@Override
									public void run() {
										 while (send==false&&down==false) {  
				                                try {  
				                               	Method m = devices.getClass().getMethod("createRfcommSocket", new Class[] { int.class });  
		                                    	final BluetoothSocket socket = (BluetoothSocket)m.invoke(devices, Integer.valueOf(1)); 
		                                    	 try { socket.connect(); } catch (IOException e) { socket.close(); throw e; }
		                                    
				                                final OutputStream outputStream = socket.getOutputStream(); 
				                                outputStream.write(sended);
				                                send=true;
				                                handler.removeCallbacks(runnable);
				                                close();
				                                if (traditionListener!=null) {
												traditionListener.Finish();
												}
		                                        endTime=System.currentTimeMillis()-startTime;
			                                    System.out.println(">>>>>>>>>"+endTime);
			                                    TimerTask timerTask=new TimerTask() {
													
													@Override
													public void run() {
														try {
															if (outputStream!=null) {
																outputStream.close();
															}
															if (socket!=null) {
																socket.close();
															}
														} catch (IOException e) {
															e.printStackTrace();
														}
													}
												};
												new Timer().schedule(timerTask, 200L);
				                                break;
				                            } catch (Exception e) {  
				                                System.out.println(">>>>>>>>>>连接失败");  
				                                e.printStackTrace();  
				                            }  
				                        }
									}
								}).start();
 		                      
 		                    }  
 		                    
 		                }  
 		            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) { //配对状态改变，一样的尝试配对或者控制  
 		                // Reads the stored devices rather than the intent's device. A bond that
 		                // falls back to BOND_NONE is requested again until checkNum reaches 3, and
 		                // BOND_BONDING matches neither branch, so it is ignored.
 		                if (devices.getBondState() == BluetoothDevice.BOND_NONE) {  
 		                    if (checkNum < 3) {  
 		                        Method createBondMethod = BluetoothDevice.class.getMethod("createBond");  
 		                        createBondMethod.invoke(devices);  
 		                        checkNum++;  
 		                    }  
 		                }  
 		                else if (devices.getBondState() == BluetoothDevice.BOND_BONDED) {  
 		                	new Thread(new Runnable() {
								
								@Override
								public void run() {
									 while (send==false&&down==false) {  
			                                try {  
			                               	Method m = devices.getClass().getMethod("createRfcommSocket", new Class[] { int.class });  
	                                    	final BluetoothSocket socket = (BluetoothSocket)m.invoke(devices, Integer.valueOf(1));
	                                    	try { socket.connect(); } catch (IOException e) { socket.close(); throw e; }
	                                  
			                                final OutputStream outputStream = socket.getOutputStream(); 
			                                outputStream.write(sended);
			                                send=true;
			                                close();
			                                handler.removeCallbacks(runnable);
			                                if (traditionListener!=null) {
											traditionListener.Finish();
											}
			                                endTime=System.currentTimeMillis()-startTime;
		                                    System.out.println(">>>>>>>>>"+endTime);
		                                    TimerTask timerTask=new TimerTask() {
												
												@Override
												public void run() {
													try {
														if (outputStream!=null) {
															outputStream.close();
														}
														if (socket!=null) {
															socket.close();
														}
													} catch (IOException e) {
														e.printStackTrace();
													}
												}
											};
											new Timer().schedule(timerTask, 200L);
			                                break;
			                            } catch (Exception e) {  
			                                System.out.println(">>>>>>>>>>连接失败");  
			                                e.printStackTrace();  
			                            }  
								  }
								}
							}).start();
 		                    
 		                }  
 		            }  
 		            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { //扫描结束 
 		            	System.out.println(">>>>>>>>>>停止搜索");
 		            	// Discovery ends by itself; restarting it while the target is unseen keeps
 		            	// scanning until the timeout unregisters this receiver.
 		            	if (find==false) {
 		            		adapter.startDiscovery();
						}
 		            	
 		            }  
 		         } catch (Exception e) {
 		        	 e.printStackTrace();
				}
 		     }  
 		    }  

 		/**
 		 * Unregisters at most once; nulling the field makes later calls, from the timeout or
 		 * another success path, do nothing.
 		 */
 		private void close(){  
 	        if(deviceReceiver!= null){  
 	           context.unregisterReceiver(deviceReceiver);  
	           deviceReceiver = null;
 	           System.out.println(">>>>>>>注销广播");  
 	        }  
 	    }  
 		
 		//组帧：0x02 + (数据及异或校验与txt2异或后的十六进制字符) + 0x03
 		private void dealData(){
 			sended[0]=0x02;
 			int num = 0;
 			for (int i = 0; i < 8; i++) {
 				num^=Integer.parseInt(txt1.substring(2*i, 2*i+2),16);
 			}
 			// toHexString gives no leading zero, so the checksum is widened to two characters. A
 			// zero gives "0" twice, making "00", and 0x0A gives "a", so "0a" is appended.
 			if (num==0) {
 				txt1+=Integer.toHexString(num);
 				txt1+=Integer.toHexString(num);
			}else {
				if (Integer.toHexString(num).length()<2) {
					txt1+="0";
					txt1+=Integer.toHexString(num);
				}else {
					txt1+=Integer.toHexString(num);
				}
			}
 		
 			for (int i = 0; i < 9; i++) {
				// Each of the nine pairs, the checksum included, is XORed with the matching pair
				// of txt2 and rewritten as uppercase hex. For example, 0x51 XOR 0x0F is 0x5E,
				// stored as the bytes of '5' and 'E'.
				String temp =Integer.toHexString(Integer.parseInt(txt1.substring(2*i, 2*i+2),16)^Integer.parseInt(txt2.substring(2*i, 2*i+2),16)).toUpperCase(Locale.US);
				if (temp.length()==1) {
					// A one-digit result such as "7" becomes "07", so each pair fills exactly two
					// frame bytes.
					temp=0+temp;
				}
			sended[2*i+1]=(byte)temp.charAt(0);
			sended[2*i+2]=(byte)temp.charAt(1);
			}
 			sended[19]=0x03;
 		  
 		}
 		
 		/**
 		 * Clears the per-attempt flags so that send loops and timeout reports from a new onStart
 		 * do not see the last attempt's values.
 		 */
 		private void resetting(){
 			flag=false;
 			send=false;
 			find=false;
 			check=false;
 			down=false;
 		}
}

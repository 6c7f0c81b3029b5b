/*
 * Lets the user pick door entries, grouped under their qr_control value, and hands the choice back
 * to the calling activity. init wires up the list and buttons, then sends a request carrying the
 * stored phone number. The handler turns the JSON reply into datas, a flat list with one header
 * per group followed by that group's address rows, and copies the same objects into datalist.
 * Tapping a row flips its flag in both lists, and tapping a header removes or re-inserts that
 * group's rows from datalist. Both confirm buttons check the selection and return datalist as the
 * "data" extra with result code RESULT.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.adapter.QRAddrAdapter;
import com.velvovex.domain.QRAddr;
import com.velvovex.interfaces.RecyclerViewItemListener;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.DividerItemDecoration;
import com.velvovex.util.LogUtil;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgressGongGao;
import com.velvovex.view.CustomWarnProgress;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * The lint check is suppressed because the Handler in init is an anonymous inner class that keeps
 * a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class QRAddrAcitivity extends Activity {
	private FrameLayout fl_finish;
	private ImageView iv_back;
	private TextView tv_post;
	private RecyclerView rv_addr;
	private QRAddrAdapter adapter;
	private Handler handler;
	/**
	 * Result code passed to setResult when the selection passes the checks in the confirm
	 * handlers.
	 */
	public static final int RESULT = 1;
	/**
	 * Rows currently shown by the adapter: a header for each qr_control group, followed by that
	 * group's rows while it is expanded.
	 */
	private ArrayList<QRAddr> datas = new ArrayList<QRAddr>();
	/**
	 * Indices into the JSON data array that are already placed in a group, so each index is added
	 * at most once; contains compares the boxed Integer values.
	 */
	private ArrayList<Object> list = new ArrayList<Object>();
	/**
	 * Every header and row built from the reply, kept even while a group is collapsed; it is the
	 * source for re-expanding a group and is the list returned to the caller.
	 */
	private ArrayList<QRAddr> datalist = new ArrayList<QRAddr>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);// 去除状态栏
		setContentView(R.layout.activity_select_qr_addr);
		// init must run after setContentView because it looks up views by id from that layout.
		init();
		MyApp.getInstance().addActivity(this);
		}
	@SuppressWarnings("unchecked")
	private void init() {
		fl_finish = (FrameLayout) findViewById(R.id.fl_finish);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_post = (TextView) findViewById(R.id.tv_post);
		rv_addr = (RecyclerView) findViewById(R.id.rv_addr);
		// The adapter is attached empty; the handler fills it once the reply arrives.
		adapter = new QRAddrAdapter(this);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		rv_addr.setLayoutManager(linearLayoutManager);
		rv_addr.setHasFixedSize(false);
		rv_addr.setItemAnimator(new DefaultItemAnimator());
		rv_addr.addItemDecoration(new DividerItemDecoration(QRAddrAcitivity.this,
				LinearLayoutManager.VERTICAL));
		rv_addr.setAdapter(adapter);
		// Confirm action; tv_post below runs the same checks and returns the same result.
		fl_finish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> villages = new ArrayList<String>();
				ArrayList<String> qrIds = new ArrayList<String>();
				ArrayList<String> arraysnumthree = new ArrayList<String>();
				int count=0;
				// Counts every entry with flag 1 and collects the distinct qr_control values of
				// selected entries other than "000000". Headers are in datalist too, but they are
				// built with flag 0 and never toggled, so only rows count.
				for (QRAddr addr:datalist) {
					if (!villages.contains(addr.getCity()+addr.getArea()+addr.getVillage()) && addr.getFlag()==1 &&!addr.getQr_control().equals("000000")) {
						villages.add(addr.getCity()+addr.getArea()+addr.getVillage());
					}
					if (!qrIds.contains(addr.getQr_control()) && addr.getFlag()==1 &&!addr.getQr_control().equals("000000")) {
						qrIds.add(addr.getQr_control());
					}
					if (addr.getFlag()==1) {
						count=count+1;
					}
				}
				// With no selected row, a notice is shown and a Timer dismisses it 1000 ms later;
				// the activity stays open.
				if (count==0) {
					final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRAddrAcitivity.this, "最少选择一个门", false, null);
	                final Timer timer = new Timer();
	                TimerTask task = new TimerTask() {
	                    @Override
	                    public void run() {
	                        if (customWarnProgress != null) {
	                            customWarnProgress.dismiss();
	                        }
	                    }
	                };
	                timer.schedule(task, 1000);
				} else if(qrIds.size()>4) {
					// Reached when the selected rows span more than four distinct qr_control
					// values; rows from groups A, B, C, D and E give a qrIds size of 5.
					final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRAddrAcitivity.this, "最多只能选择四个分区", false, null);
	                final Timer timer = new Timer();
	                TimerTask task = new TimerTask() {
	                    @Override
	                    public void run() {
	                        if (customWarnProgress != null) {
	                            customWarnProgress.dismiss();
	                        }
	                    }
	                };
	                timer.schedule(task, 1000);
				}else{
					// The whole datalist is returned, unselected rows and headers included, so
					// each entry's flag carries the selection.
					Intent intent = new Intent();
	                intent.putExtra("data", datalist);
	                setResult(RESULT, intent);
					finish();
					
				}
			}
		});
		// Same validation and result as the fl_finish handler.
		tv_post.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> villages = new ArrayList<String>();
				ArrayList<String> qrIds = new ArrayList<String>();
				ArrayList<String> arraysnumthree = new ArrayList<String>();
				int count=0;
				for (QRAddr addr:datalist) {
					if (!villages.contains(addr.getCity()+addr.getArea()+addr.getVillage()) && addr.getFlag()==1 &&!addr.getQr_control().equals("000000")) {
						villages.add(addr.getCity()+addr.getArea()+addr.getVillage());
					}
					if (!qrIds.contains(addr.getQr_control()) && addr.getFlag()==1 &&!addr.getQr_control().equals("000000")) {
						qrIds.add(addr.getQr_control());
					}
					if (addr.getFlag()==1) {
						count=count+1;
					}
				}
				if (count==0) {
					final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRAddrAcitivity.this, "最少选择一个门", false, null);
	                final Timer timer = new Timer();
	                TimerTask task = new TimerTask() {
	                    @Override
	                    public void run() {
	                        if (customWarnProgress != null) {
	                            customWarnProgress.dismiss();
	                        }
	                    }
	                };
	                timer.schedule(task, 1000);
				} else if(qrIds.size()>4) {
					final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRAddrAcitivity.this, "最多只能选择四个分区", false, null);
	                final Timer timer = new Timer();
	                TimerTask task = new TimerTask() {
	                    @Override
	                    public void run() {
	                        if (customWarnProgress != null) {
	                            customWarnProgress.dismiss();
	                        }
	                    }
	                };
	                timer.schedule(task, 1000);
				}else{
					Intent intent = new Intent();
	                intent.putExtra("data", datalist);
	                setResult(RESULT, intent);
					finish();
					
				}
			}
		});
		iv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes without calling setResult, so the caller receives no data extra.
				finish();
			}
		});
		// Created in init on the UI thread and bound to that thread's looper, so handleMessage can
		// update the adapter directly.
		handler = new  Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					if (msg.what== Action.VILLAGENEW) {
						JSONObject json = (JSONObject) msg.obj;
						LogUtil.log(">>>>"+json);
						// A result of 1 means success and Action.NETERRER means a network failure;
						// any other value shows a toast.
						int result = ((JSONObject) msg.obj).getInt("result");
		            	if (1==result) {//成功
		            		JSONArray jsonArray = json.getJSONArray("data");
		            		// Groups entries by qr_control. For each index not yet placed whose
		            		// value is not "000000", it adds a header, then the entry itself, then
		            		// every later entry with the same qr_control, and marks those indices
		            		// in list. For qr_control values [A, B, A] this yields header A, row
		            		// 0, row 2, header B, row 1.
		            		for (int i = 0; i < jsonArray.length(); i++) {
								if(!list.contains(i) && !("000000").equals(jsonArray.getJSONObject(i).getString("qr_control")) ){
									list.add(i);
									QRAddr header = new QRAddr();
									header.setQr_control(jsonArray.getJSONObject(i).getString("qr_control"));
									header.setFlag(0);
									// Only the header built from index 0 gets extend 2 and the
									// others get 0; both values take the header branch of the item
									// listener, since only extend 1 marks an address row.
									if (i==0) {
										header.setExtend(2);
									}else{
										header.setExtend(0);
									}
									datas.add(header);
									QRAddr qraddr = new QRAddr();
									qraddr.setCity(jsonArray.getJSONObject(i).getString("city"));
									qraddr.setArea(jsonArray.getJSONObject(i).getString("area"));
									qraddr.setVillage(jsonArray.getJSONObject(i).getString("village"));
									qraddr.setBuilding(jsonArray.getJSONObject(i).getString("building"));
									qraddr.setUnit(jsonArray.getJSONObject(i).getString("unit"));
									qraddr.setQr_control(jsonArray.getJSONObject(i).getString("qr_control"));
									qraddr.setQr_floor(jsonArray.getJSONObject(i).getString("qr_floor"));
									qraddr.setQr_key(jsonArray.getJSONObject(i).getString("qr_key"));
									qraddr.setQr_id(jsonArray.getJSONObject(i).getInt("qr_id"));
									qraddr.setLift_id(jsonArray.getJSONObject(i).getString("lift_id"));
									qraddr.setQr_pass(jsonArray.getJSONObject(i).getString("qr_pass"));
									qraddr.setQr_card(jsonArray.getJSONObject(i).getString("qr_card"));
									// Rows carry extend 1 and start unselected with flag 0.
									qraddr.setFlag(0);
									qraddr.setExtend(1);
									datas.add(qraddr);
									// Later indices with the same qr_control are placed now and
									// recorded in list, so the outer loop skips them.
									for (int j = i+1; j < jsonArray.length(); j++) {
										if (jsonArray.getJSONObject(j).getString("qr_control").equals(jsonArray.getJSONObject(i).getString("qr_control"))) {
											list.add(j);
											QRAddr another = new QRAddr();
											another.setCity(jsonArray.getJSONObject(j).getString("city"));
											another.setArea(jsonArray.getJSONObject(j).getString("area"));
											another.setVillage(jsonArray.getJSONObject(j).getString("village"));
											another.setBuilding(jsonArray.getJSONObject(j).getString("building"));
											another.setUnit(jsonArray.getJSONObject(j).getString("unit"));
											another.setQr_control(jsonArray.getJSONObject(j).getString("qr_control"));
											another.setQr_floor(jsonArray.getJSONObject(j).getString("qr_floor"));
											another.setQr_key(jsonArray.getJSONObject(j).getString("qr_key"));
											another.setQr_id(jsonArray.getJSONObject(j).getInt("qr_id"));
											another.setLift_id(jsonArray.getJSONObject(j).getString("lift_id"));
											another.setQr_pass(jsonArray.getJSONObject(j).getString("qr_pass"));
											another.setQr_card(jsonArray.getJSONObject(j).getString("qr_card"));
											another.setFlag(0);
											another.setExtend(1);
											datas.add(another);
										}
									}
								}
							}
		            		// datalist receives the same objects as datas, so at this point both
		            		// lists share every entry.
		            		for (int i = 0; i < datas.size(); i++) {
								datalist.add(datas.get(i));
							}
		            		adapter.setList(datas);
		            		adapter.notifyDataSetChanged();
		            	} else if (Action.NETERRER ==((JSONObject) msg.obj).getInt("result")) {//网路异常
		            		// A network-failure warning is shown and dismissed after 800 ms.
		            		final CustomWarnProgress customWarnProgress=CustomWarnProgress.show(QRAddrAcitivity.this,"网络连接失败", true, null);
		            		 final  java.util.Timer timer=new  java.util.Timer();
		            		    TimerTask task=new TimerTask(){
		            		    @Override
		            			 public void run(){
		            		    if (customWarnProgress != null) {
		            		    	 customWarnProgress.dismiss();
		            		    }
		            		 }
		            		 };
		            		 timer.schedule(task, 800);
		            	} else {
		            		Toast.makeText(QRAddrAcitivity.this, "获取失败请联系物业", Toast.LENGTH_SHORT).show();
		            	}
					}
				} catch (Exception e) {
				}
			}
		};
		// The handler must exist before this call because it is passed to VolleyNet, and
		// handleMessage picks out the reply by the same Action.VILLAGENEW code.
		try {
			JSONObject json= new JSONObject();
			json.put("phone", UserUtil.getPhones(this));
			VolleyNet.loadRequest(this, handler, json, Action.VILLAGENEW);
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.setItemListener(new RecyclerViewItemListener() {
			@Override
			public void OnItemClickListener(int position) {
				// extend 1 marks an address row, which toggles its selection; any other value is a
				// group header, which collapses or expands its group.
				if (datas.get(position).getExtend()==1) {
					if (datas.get(position).getFlag()==0) {
						// A fresh copy with flag 1 replaces the tapped row instead of changing the
						// existing object in place.
						QRAddr qraddr = new QRAddr();
						qraddr.setCity(datas.get(position).getCity());
						qraddr.setArea(datas.get(position).getArea());
						qraddr.setVillage(datas.get(position).getVillage());
						qraddr.setBuilding(datas.get(position).getBuilding());
						qraddr.setUnit(datas.get(position).getUnit());
						qraddr.setQr_control(datas.get(position).getQr_control());
						qraddr.setQr_floor(datas.get(position).getQr_floor());
						qraddr.setQr_key(datas.get(position).getQr_key());
						qraddr.setQr_id(datas.get(position).getQr_id());
						qraddr.setQr_pass(datas.get(position).getQr_pass());
						qraddr.setLift_id(datas.get(position).getLift_id());
						qraddr.setQr_card(datas.get(position).getQr_card());
						qraddr.setFlag(1);
						qraddr.setExtend(1);
						datas.remove(position);
						datas.add(position, qraddr);
						adapter.setList(datas);
						adapter.notifyDataSetChanged();
						// Because datalist is what the caller receives, the copy also replaces the
						// first entry there that matches both qr_control and qr_id, keeping the
						// two lists in step.
						for(int i=0;i<datalist.size();i++){
							if (datalist.get(i).getQr_control().equals(qraddr.getQr_control()) && datalist.get(i).getQr_id()==qraddr.getQr_id()) {
								datalist.remove(i);
								datalist.add(i, qraddr);
								break;
							}
						}
					}else{
						// A row that is already selected gets the same copy step with flag 0,
						// which clears the selection.
						QRAddr qraddr = new QRAddr();
						qraddr.setCity(datas.get(position).getCity());
						qraddr.setArea(datas.get(position).getArea());
						qraddr.setVillage(datas.get(position).getVillage());
						qraddr.setBuilding(datas.get(position).getBuilding());
						qraddr.setUnit(datas.get(position).getUnit());
						qraddr.setQr_control(datas.get(position).getQr_control());
						qraddr.setQr_floor(datas.get(position).getQr_floor());
						qraddr.setQr_key(datas.get(position).getQr_key());
						qraddr.setLift_id(datas.get(position).getLift_id());
						qraddr.setQr_id(datas.get(position).getQr_id());
						qraddr.setQr_pass(datas.get(position).getQr_pass());
						qraddr.setQr_card(datas.get(position).getQr_card());
						qraddr.setFlag(0);
						qraddr.setExtend(1);
						datas.remove(position);
						datas.add(position, qraddr);
						adapter.setList(datas);
						adapter.notifyDataSetChanged();
						for(int i=0;i<datalist.size();i++){
							if (datalist.get(i).getQr_control().equals(qraddr.getQr_control()) && datalist.get(i).getQr_id()==qraddr.getQr_id()) {
								datalist.remove(i);
								datalist.add(i, qraddr);
								break;
							}
						}
					}
                } else {
					// qrextend 1 marks an expanded header, and tapping it collapses the group.
					if (datas.get(position).getQrextend()==1) {
						// The replacement header keeps only qr_control and extend and gets
						// qrextend 0.
						QRAddr qraddr = new QRAddr();
						qraddr.setQr_control(datas.get(position).getQr_control());
						qraddr.setExtend(datas.get(position).getExtend());
						qraddr.setFlag(0);
						qraddr.setQrextend(0);
						datas.remove(position);
						datas.add(position, qraddr);
						int num=0;
						int newposition=position+1;
						// Counts the entries after the header that share its qr_control. Groups
						// are contiguous in datas, so these are its visible rows, and they are
						// then removed one at a time at newposition. datalist keeps them along
						// with their flags.
						for(int i = newposition;i<datas.size();i++){
							if (datas.get(i).getQr_control().equals(datas.get(position).getQr_control())) {
								num=num+1;
							}
						}
						for (int i = 0; i < num; i++) {
							datas.remove(newposition);
						}
						// The removal is reported first, and then the range starting at the header
						// is refreshed.
						adapter.notifyItemRangeRemoved(newposition, num);
						adapter.setList(datas);
						adapter.notifyItemRangeChanged(position, num);
					} else {
						// To expand, the header gets qrextend 1 and the group's rows are copied
						// back from datalist.
						QRAddr qraddr = new QRAddr();
						qraddr.setQr_control(datas.get(position).getQr_control());
						qraddr.setExtend(datas.get(position).getExtend());
						qraddr.setFlag(0);
						qraddr.setQrextend(1);
						datas.remove(position);
						datas.add(position, qraddr);
						
						int newposition=0;
						// Walking datalist backwards and inserting each matching row at position+1
						// restores the original order: rows r1, r2 are inserted as r2 first, then
						// r1 ahead of it. The inserted objects are datalist's own, so later
						// toggles find them by qr_control and qr_id. newposition ends as the
						// number of rows inserted.
						for(int i = datalist.size()-1;i>=0;i--){
							if (datalist.get(i).getExtend()==1) {
								if (datalist.get(i).getQr_control().equals(qraddr.getQr_control())) {
									newposition=newposition+1;
									datas.add(position+1, datalist.get(i));
								}
							}
							 
						}
						adapter.notifyItemRangeInserted(position+1, newposition);
						adapter.setList(datas);
						adapter.notifyItemRangeChanged(position, newposition);
					}
                
				}
			}
		});
	}
}

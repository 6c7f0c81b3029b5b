/*
 * Shows the doors the current user may use, grouped under one header row per device, and lets the
 * user pick some and return them to the caller. init sets up the views and creates a Handler that
 * turns the "bleJuri" response into header and door rows. It then sends the request with the
 * user's phone and installs a click listener that toggles a door or expands and collapses a device
 * group. The adapter shows datas, while datalist keeps every row with its current selection. The
 * finish button checks the selection against limits and returns datalist with a type string.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

@SuppressLint("HandlerLeak")
public class QRAddrAcitivityV3 extends Activity {
	private RecyclerView rv_addr;
	private QRAddrAdapter adapter;
	/**
	 * Rows currently shown by the adapter. Collapsing a group removes its door rows from here, and
	 * expanding puts them back from datalist.
	 */
	private ArrayList<QRAddr> datas = new ArrayList<>();
	/**
	 * Indices of response entries already placed in a group, stored boxed, so list.contains(i)
	 * compares Integer values and an entry that joined an earlier device's group does not start a
	 * new group.
	 */
	private ArrayList<Object> list = new ArrayList<>();
	private Context context = this;
	private FrameLayout fl_finish;
	private ImageView iv_back;
	private TextView tv_post;
	private Handler handler;
	/**
	 * Every header and door row, including those hidden by a collapsed group. It starts as the
	 * same objects as datas, and a toggled door replaces the entry here as well as in datas, so it
	 * is the source both for re-expanding a group and for the returned selection.
	 */
	private ArrayList<QRAddr> datalist = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.activity_select_qr_addr);
		init();
		// The activity registers itself with the application singleton after init, so it is
		// tracked only once its views and request are set up.
		MyApp.getInstance().addActivity(this);
	}

	/**
	 * The Handler is created before the request is sent because it is passed to VolleyNet as the
	 * receiver of the reply.
	 */
	public void init() {
		fl_finish = (FrameLayout) findViewById(R.id.fl_finish);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_post = (TextView) findViewById(R.id.tv_post);
		rv_addr = (RecyclerView) findViewById(R.id.rv_addr);
		adapter = new QRAddrAdapter(QRAddrAcitivityV3.this);
		LinearLayoutManager ll = new LinearLayoutManager(QRAddrAcitivityV3.this);
		ll.setOrientation(LinearLayoutManager.VERTICAL);
		rv_addr.setLayoutManager(ll);
		rv_addr.setHasFixedSize(false);
		rv_addr.setItemAnimator(new DefaultItemAnimator());
		rv_addr.addItemDecoration(new DividerItemDecoration(QRAddrAcitivityV3.this, LinearLayoutManager.VERTICAL));
		rv_addr.setAdapter(adapter);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Validates the selection on the finish button and either shows a warning for one second
		// via a Timer or returns the data with setResult.
		fl_finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String qrtype = "1";
				int type6Count = 0;
				int qrSize = 0;
				ArrayList<String> villages = new ArrayList<>();
				ArrayList<String> qrIds = new ArrayList<>();
				ArrayList<String> qrTypes = new ArrayList<>();
				// datalist holds every row, headers included, so only rows with flag 1 count as
				// selected. qrIds collects distinct device ids among selected rows that are not
				// "000000". qrtype and type6Count are updated only on a device's first appearance,
				// so type6Count counts distinct type "6" devices.
				for (QRAddr d : datalist) {
					if (!villages.contains(d.getCity() + d.getArea() + d.getVillage()))
						if (d.getFlag() == 1 && !d.getQr_control().equals("000000"))
							villages.add(d.getCity() + d.getArea() + d.getVillage());
					if (!qrIds.contains(d.getQr_control()))
						if (d.getFlag() == 1 && !d.getQr_control().equals("000000")) {
							qrIds.add(d.getQr_control());
							if (d.getQrFlag().equals("3")) {
								qrtype = "3";
							}
							if (d.getType().equals("6")) {
								type6Count++;
							}
						}
					// qrSize counts selected rows, not devices. Two selected doors on one device
					// give qrSize 2 but only one entry in qrIds.
					if (d.getFlag() == 1) {
						qrSize++;
					}
				}

				// The first check is that nothing at all is selected. It is tested before any
				// limit, so an empty selection never reaches setResult.
				if (qrSize == 0) {
					final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(context, "最少选择一个门", false, null);
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							if (customWarnProgress != null) {
								customWarnProgress.dismiss();
							}
						}
					};
					Timer timer = new Timer();
					timer.schedule(task, 1000);
				} else {
					// qrtype stays "1" unless some selected device's first selected row has qrFlag
					// "3". For example, devices A (qrFlag 1) and B (qrFlag 3) both selected give
					// qrtype "3", and the type "3" limits apply.
					if (qrtype.equals("1")) {
						// In type "1" mode the limit is on distinct devices. Five selected doors
						// on four devices pass, while one door on each of five devices fails.
						if (qrIds.size() > 4) {
							final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(context, "最多选择四个分区", false, null);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if (customWarnProgress != null) {
										customWarnProgress.dismiss();
									}
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 1000);
						} else {
							Intent intent = new Intent();
							// The whole datalist is returned, including headers and unselected
							// rows, so the receiver must filter on flag.
							intent.putExtra("data", datalist);
							intent.putExtra("type", qrtype);
							setResult(RESULT, intent);
							finish();
						}
					} else if (qrtype.equals("3")) {
						// In type "3" mode, devices of type "6" are capped at four. All distinct
						// devices together are then capped at twenty, so eighteen devices with
						// three of type "6" pass.
						if (type6Count > 4) {
							final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(context, "最多选择四个分区", false, null);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if (customWarnProgress != null) {
										customWarnProgress.dismiss();
									}
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 1000);
						} else if (qrIds.size() > 20) {
							final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(context, "最多选择20个门禁", false, null);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if (customWarnProgress != null) {
										customWarnProgress.dismiss();
									}
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 1000);
						} else {
							Intent intent = new Intent();
							intent.putExtra("data", datalist);
							intent.putExtra("type", qrtype);
							setResult(RESULT, intent);
							finish();
						}
					}
				}
			}
		});


		// Handles only Action.JURI messages, whose obj is the parsed JSON reply. A result of 2
		// builds the rows, Action.NETERRER shows a network warning, and any other result shows a
		// toast.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					if (msg.what == Action.JURI) {
						JSONObject object = (JSONObject) msg.obj;
						LogUtil.log(">>>>" + object);
						if (2 == object.getInt("result")) {
							JSONArray authList = object.getJSONArray("data");
							// Each device gets a group header row followed by one row per matching entry
							for (int i = 0; i < authList.length(); i++) {
								// An entry starts a group only if powerType is "0" or contains
								// "4", qrFlag is "1" or "3", and type is not "3".
								if (authList.getJSONObject(i).getString("powerType").equals("0") || authList.getJSONObject(i).getString("powerType").contains("4")) {
									if ((authList.getJSONObject(i).getString("qrFlag").equals("1") || authList.getJSONObject(i).getString("qrFlag").equals("3"))
													&& !authList.getJSONObject(i).getString("type").equals("3")) {
										// The deviceId "000000" never starts a group. An entry
										// already claimed by an earlier group is also skipped.
										if (!list.contains(i)&&!"000000".equals(authList.getJSONObject(i).getString("deviceId"))) {
											list.add(i);
											QRAddr header = new QRAddr();
											header.setQr_control(authList.getJSONObject(i).getString("deviceId"));
											header.setCity(authList.getJSONObject(i).getString("city"));
											header.setArea(authList.getJSONObject(i).getString("area"));
											header.setVillage(authList.getJSONObject(i).getString("village"));
											header.setFlag(0);
											// Only the group built from response index 0 gets
											// extend 2, and the others get 0. Both values are
											// treated as headers by the click listener, which only
											// distinguishes extend 1.
											if (i == 0) {
												header.setExtend(2);
											} else {
												header.setExtend(0);
											}
											datas.add(header);
											QRAddr item = new QRAddr();
											item.setCity(authList.getJSONObject(i).getString("city"));
											item.setArea(authList.getJSONObject(i).getString("area"));
											item.setVillage(authList.getJSONObject(i).getString("village"));
											item.setBuilding(authList.getJSONObject(i).getString("building"));
											item.setUnit(authList.getJSONObject(i).getString("unit"));
											item.setQr_control(authList.getJSONObject(i).getString("deviceId"));
											item.setQr_floor(authList.getJSONObject(i).getString("liftFloor"));
											item.setQr_key(authList.getJSONObject(i).getString("deviceKey"));
											item.setQr_id(authList.getJSONObject(i).getInt("qrId"));
											item.setLift_id(authList.getJSONObject(i).getString("deviceId"));
											item.setType(authList.getJSONObject(i).getString("type"));
											item.setQrFlag(authList.getJSONObject(i).getString("qrFlag"));
											item.setQr_pass("88888888");
											item.setQr_card(authList.getJSONObject(i).getString("card"));
											item.setFlag(0);
											item.setExtend(1);
											datas.add(item);
											// Later entries with the same deviceId join this group
											// whatever their own powerType, qrFlag or type, and
											// are marked in list so the outer loop skips them. For
											// example, entries 0, 3 and 5 sharing a device give
											// one header followed by three door rows.
											for (int j = i + 1; j < authList.length(); j++) {
												if (authList.getJSONObject(j).getString("deviceId").equals(authList.getJSONObject(i).getString("deviceId"))) {
													list.add(j);
													QRAddr another = new QRAddr();
													another.setCity(authList.getJSONObject(j).getString("city"));
													another.setArea(authList.getJSONObject(j).getString("area"));
													another.setVillage(authList.getJSONObject(j).getString("village"));
													another.setBuilding(authList.getJSONObject(j).getString("building"));
													another.setUnit(authList.getJSONObject(j).getString("unit"));
													another.setQr_control(authList.getJSONObject(j).getString("deviceId"));
													another.setQr_floor(authList.getJSONObject(j).getString("liftFloor"));
													another.setQr_key(authList.getJSONObject(j).getString("deviceKey"));
													another.setQr_id(authList.getJSONObject(j).getInt("qrId"));
													another.setLift_id(authList.getJSONObject(j).getString("deviceId"));
													another.setType(authList.getJSONObject(j).getString("type"));
													another.setQrFlag(authList.getJSONObject(j).getString("qrFlag"));
													another.setQr_pass("88888888");
													another.setQr_card(authList.getJSONObject(j).getString("card"));

													another.setFlag(0);
													another.setExtend(1);
													datas.add(another);
												}
											}
										}
									}
								}
							}
							// The toast appears only when no entry qualified, but the empty list
							// is still handed to the adapter below.
							if (datas.isEmpty()) {
								Toast.makeText(context, "无二维码权限", Toast.LENGTH_LONG).show();
							}
							// datalist receives the same row objects as datas, so both start
							// identical until a group is collapsed.
							for (int i = 0; i < datas.size(); i++) {
								datalist.add(datas.get(i));
							}
							adapter.setList(datas);
							adapter.notifyDataSetChanged();
						} else if (Action.NETERRER == object.getInt("result")) {
							// The network warning closes itself after 800 ms from a Timer thread.
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(context, "网络连接失败", true, null);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if (customWarnProgress != null) {
										customWarnProgress.dismiss();
									}
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 800);
						} else {
							Toast.makeText(context, "获取失败请联系物业", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Any JSON error, such as a missing key, lands here. Rows already added to
					// datas stay there but are not pushed to datalist or the adapter.
					Toast.makeText(context, "获取失败请联系物业", Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The request body carries only the user's phone. The reply is expected back on handler
		// with what equal to Action.JURI.
		try {
			JSONObject juriobject = new JSONObject();
			juriobject.put("phone", UserUtil.getPhones(context));
			VolleyNet.newLoadRequest(context, handler, juriobject, Action.JURI, "bleJuri");
		} catch (Exception e) {
			e.printStackTrace();
		}


		// The position is an index into datas, so it refers to visible rows only.
		adapter.setItemListener(new RecyclerViewItemListener() {
			@Override
			public void OnItemClickListener(int position) {


				// Rows with extend == 1 are selectable doors; other rows are group headers that expand or collapse
				if (datas.get(position).getExtend() == 1) {
					// A door row is never changed in place. It is replaced by a copy with flag
					// flipped, here 0 to 1, in datas and then in datalist.
					if (datas.get(position).getFlag() == 0) {
						QRAddr addr = new QRAddr();
						addr.setCity(datas.get(position).getCity());
						addr.setArea(datas.get(position).getArea());
						addr.setVillage(datas.get(position).getVillage());
						addr.setBuilding(datas.get(position).getBuilding());
						addr.setUnit(datas.get(position).getUnit());
						addr.setQr_control(datas.get(position).getQr_control());
						addr.setQr_floor(datas.get(position).getQr_floor());
						addr.setQr_key(datas.get(position).getQr_key());
						addr.setQr_id(datas.get(position).getQr_id());
						addr.setQr_pass(datas.get(position).getQr_pass());
						addr.setLift_id(datas.get(position).getLift_id());
						addr.setQr_card(datas.get(position).getQr_card());
						addr.setType(datas.get(position).getType());
						addr.setQrFlag(datas.get(position).getQrFlag());
						addr.setFlag(1);
						addr.setExtend(1);
						datas.remove(position);
						datas.add(position, addr);
						adapter.setList(datas);
						adapter.notifyDataSetChanged();

						// The matching datalist row is found by device id plus qr_id, and only the
						// first match is replaced. Expanding the group later will then show the
						// new flag.
						for (int i = 0; i < datalist.size(); i++) {
							if (datalist.get(i).getQr_control().equals(addr.getQr_control()) && datalist.get(i).getQr_id() == addr.getQr_id()) {
								datalist.remove(i);
								datalist.add(i, addr);
								break;
							}
						}
					} else {
						QRAddr addr = new QRAddr();
						addr.setCity(datas.get(position).getCity());
						addr.setArea(datas.get(position).getArea());
						addr.setVillage(datas.get(position).getVillage());
						addr.setBuilding(datas.get(position).getBuilding());
						addr.setUnit(datas.get(position).getUnit());
						addr.setQr_control(datas.get(position).getQr_control());
						addr.setQr_floor(datas.get(position).getQr_floor());
						addr.setQr_key(datas.get(position).getQr_key());
						addr.setLift_id(datas.get(position).getLift_id());
						addr.setQr_id(datas.get(position).getQr_id());
						addr.setQr_pass(datas.get(position).getQr_pass());
						addr.setQr_card(datas.get(position).getQr_card());
						addr.setType(datas.get(position).getType());
						addr.setQrFlag(datas.get(position).getQrFlag());
						addr.setFlag(0);
						addr.setExtend(1);
						datas.remove(position);
						datas.add(position, addr);
						adapter.setList(datas);
						adapter.notifyDataSetChanged();
						for (int i = 0; i < datalist.size(); i++) {
							if (datalist.get(i).getQr_control().equals(addr.getQr_control()) && datalist.get(i).getQr_id() == addr.getQr_id()) {
								datalist.remove(i);
								datalist.add(i, addr);
								break;
							}
						}
					}
				} else {
					// When qrextend is 1 the group is treated as open and gets collapsed. The
					// header is replaced by a copy with qrextend 0 that keeps its extend, so it
					// still counts as a header.
					if (datas.get(position).getQrextend() == 1) {
						QRAddr addr = new QRAddr();
						addr.setQr_control(datas.get(position).getQr_control());
						addr.setCity(datas.get(position).getCity());
						addr.setArea(datas.get(position).getArea());
						addr.setVillage(datas.get(position).getVillage());
						addr.setExtend(datas.get(position).getExtend());
						addr.setFlag(0);
						addr.setQrextend(0);
						datas.remove(position);
						datas.add(position, addr);
						int count = 0;
						// Counts every later row in datas with this device id. Group rows follow
						// their header contiguously, so that many removals at position + 1 clear
						// exactly the group.
						for (int j = position + 1; j < datas.size(); j++) {
							if (datas.get(j).getQr_control().equals(datas.get(position).getQr_control())) {
								count++;
							}
						}
						int m = 0;
						// Removing at the fixed index l shifts the next row into it. For example,
						// count = 3 removes positions p+1, p+1 and p+1.
						for (int l = position + 1; m < count; m++) {
							datas.remove(l);
						}
						// The adapter is told about the removed range before the list is re-set.
						// The header and following rows are then marked changed.
						adapter.notifyItemRangeRemoved(position + 1, count);
						adapter.setList(datas);
						adapter.notifyItemRangeChanged(position, count);
					} else {
						// Otherwise the group is opened. Its door rows are copied back from
						// datalist, which holds their current selection flags.
						QRAddr addr = new QRAddr();
						addr.setQr_control(datas.get(position).getQr_control());
						addr.setExtend(datas.get(position).getExtend());
						addr.setCity(datas.get(position).getCity());
						addr.setArea(datas.get(position).getArea());
						addr.setVillage(datas.get(position).getVillage());
						addr.setFlag(0);
						addr.setQrextend(1);
						datas.remove(position);
						datas.add(position, addr);
						int count = 0;
						// Walking datalist backwards and always inserting at position + 1 restores
						// the original order. For example, rows a, b, c inserted as c, then b
						// before it, then a, give a, b, c.
						for (int i = datalist.size() - 1; i >= 0; i--) {
							if (datalist.get(i).getExtend() == 1 && datalist.get(i).getQr_control().equals(addr.getQr_control())) {
								count++;
								datas.add(position + 1, datalist.get(i));
							}
						}
						adapter.notifyItemRangeInserted(position + 1, count);
						adapter.setList(datas);
						adapter.notifyItemRangeChanged(position, count);
					}
				}
			}
		});
	}


	/**
	 * Result code passed to setResult when a valid selection is returned. Callers match it in
	 * onActivityResult.
	 */
	public static final int RESULT = 1;
}

/*
 * Fetches the user's access permissions, keeps the ones that qualify for QR codes, and lists them
 * in a RecyclerView as groups. Each group is one header row per deviceId followed by one child row
 * per permission on that device. datas holds the rows as displayed, while datalist holds every row
 * with its current selection and keeps children that a collapse hides, so each toggle is written
 * to both lists. The finish button checks the selection against limits that depend on qrFlag. If
 * the checks pass, it returns datalist to the hosting activity with code RESULT and finishes it.
 * init builds the handler before sending the request, because the response is delivered through
 * that handler.
 */
package com.velvovex.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velvovex.adapter.QRdAddrAdapter;
import com.velvovex.domain.QRAddr;
import com.velvovex.interfaces.RecyclerViewItemListener;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.DividerItemDecoration;
import com.velvovex.util.LogUtil;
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
 * The host must be a FragmentActivity, since the finish path casts context to one to call
 * setResult and finish.
 */
public class FragmentQr extends Fragment {

	/**
	 * Set in onCreateView before init runs, because init finds every widget through this view.
	 */
	private View view;
	
	private Context context;
	/**
	 * Receives the permission response as a message whose what is Action.JURI and whose obj is the
	 * JSONObject.
	 */
	private Handler handler;
	private FrameLayout fl_finish;
	private SharedPreferences sp;

	private RecyclerView rv_addr;
	private QRdAddrAdapter adapter;
	private JSONArray addrs = new JSONArray();
	/**
	 * Result code that the finish path passes to setResult along with the "data" and "type"
	 * extras.
	 */
	public static final int RESULT = 0X01;
	/**
	 * Rows in display order: a header (extend 0 or 2) followed, while expanded, by its children
	 * (extend 1). The adapter is handed this list after every edit.
	 */
	private ArrayList<QRAddr>datas = new ArrayList<QRAddr>();

	/**
	 * Indices into the response's data array that have already been turned into rows, so a later
	 * entry sharing a deviceId is not grouped a second time.
	 */
	private ArrayList<Object> list = new ArrayList<Object>();
	/** 全部二维码条目及其选中状态 */
	private ArrayList<QRAddr>datalist = new ArrayList<QRAddr>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_select_qr_addrd, container,false);
		// context must be set before init, because the adapter, layout manager, divider and
		// request all take it.
		context = getContext();
		init();
		return view;
	}
	
	public void init() {
		fl_finish = (FrameLayout) view.findViewById(R.id.fl_finish);
		rv_addr = (RecyclerView) view.findViewById(R.id.rv_addr);
		adapter = new QRdAddrAdapter(context);
		LinearLayoutManager mlm = new LinearLayoutManager(context);
		mlm.setOrientation(LinearLayoutManager.VERTICAL);
		rv_addr.setLayoutManager(mlm);
		rv_addr.setHasFixedSize(false);
		rv_addr.setItemAnimator(new DefaultItemAnimator());
		rv_addr.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
		rv_addr.setAdapter(adapter);
		//点击
		
		fl_finish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String>qrIds = new ArrayList<String>();
				ArrayList<String>selected = new ArrayList<String>();
				ArrayList<String> villages = new ArrayList<String>();
				// qrType stays 1 unless at least one selected device has qrFlag "3", which
				// switches the finish path to the looser limits.
				int type6Count = 0;
				int qrType = 1;
				// qrIds collects distinct selected deviceIds, and selected collects every selected
				// row, duplicates included. Rows with deviceId "000000" are left out of qrIds and
				// villages.
				for (int i = 0; i < datalist.size(); i++) {
					String xiaoqu = datalist.get(i).getCity()+datalist.get(i).getArea()+datalist.get(i).getVillage();
					if (!villages.contains(xiaoqu)) {
						if (datalist.get(i).getFlag() == 1&&!datalist.get(i).getQr_control().equals("000000")) {
							villages.add(xiaoqu);
						}
					}
					
					// type6Count and qrType are only updated on the first selected row of each
					// device, so type6Count counts devices, not rows.
					if (!qrIds.contains(datalist.get(i).getQr_control())) {
						if (datalist.get(i).getFlag()==1&&!datalist.get(i).getQr_control().equals("000000")) {
							qrIds.add(datalist.get(i).getQr_control());
							//记录qrFlag为3的门禁
							if (datalist.get(i).getQrFlag().equals("3")) {
								qrType = 3;
							}
							//记录type为6的门禁个数
							if (datalist.get(i).getType().equals("6")) {
								type6Count++;
							}
						}
					}
					// Counts every checked child row. Headers always carry flag 0, so they never
					// count.
					if (datalist.get(i).getFlag() == 1) {
						selected.add(datalist.get(i).getQr_control());
					}
				}
				// With nothing checked, a warning is shown, a Timer dismisses it after 1000 ms,
				// and the activity stays open.
				if (selected.size() == 0) {
					final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(context, "最少选择一个门", false, null);
					TimerTask task = new java.util.TimerTask() {
						
						@Override
						public void run() {
							if (customWarnProgress != null) {
								customWarnProgress.dismiss();
							}
						}
					};

					new Timer().schedule(task, 1000);
					return;
				}
				// For qrType 1 the only limit is distinct devices. Five checked devices shows the
				// warning, four or fewer return the result.
				if (qrType==1) {
					if (qrIds.size() > 4) {
						final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(context, "最多选择四个分区", false, null);
						TimerTask task = new java.util.TimerTask() {
							
							@Override
							public void run() {
								if (customWarnProgress != null) {
									customWarnProgress.dismiss();
								}
							}
						};

						new Timer().schedule(task, 1000);
					}else {
						Intent intent = new Intent();
						// The whole datalist goes back, headers and unchecked rows included, so
						// the receiver has to read each row's flag to find the choices. "type" is
						// sent as the string "1" or "3".
						intent.putExtra("data", datalist);
						intent.putExtra("type", qrType+"");
						((FragmentActivity)context).setResult(RESULT, intent);
						((FragmentActivity)context).finish();
					}
				}else if(qrType==3){
					// When any checked device has qrFlag "3", at most 4 devices may be of type "6"
					// and at most 20 distinct devices in all. For example, 3 type-6 devices plus
					// 18 others makes 21 and triggers the second warning.
					if (type6Count > 4) {
						final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(context, "最多选择四个分区", false, null);
						TimerTask task = new java.util.TimerTask() {
							@Override
							public void run() {
								if (customWarnProgress != null) {
									customWarnProgress.dismiss();
								}
							}
						};
						new Timer().schedule(task, 1000);
					}else {
						if (qrIds.size() > 20) {
							final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(context, "最多选择20个门禁", false, null);
							TimerTask task = new java.util.TimerTask() {
								@Override
								public void run() {
									if (customWarnProgress != null) {
										customWarnProgress.dismiss();
									}
								}
							};
							new Timer().schedule(task, 1000);
						}else {
							Intent intent = new Intent();
							intent.putExtra("data", datalist);
							intent.putExtra("type", qrType+"");
							((FragmentActivity)context).setResult(RESULT, intent);
							((FragmentActivity)context).finish();
						}
					}
				}
			}
		});
		
		handler = new Handler() {
			// The Handler is created in init on the UI thread, so this runs there and may update
			// the adapter and show toasts directly.
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					if (msg.what == Action.JURI) {
						JSONObject json = (JSONObject)msg.obj;
						//获取权限加载为列表显示
						LogUtil.log(">>>>"+json);
						// Only result 2 builds the list. Action.NETERRER shows a network warning
						// that is dismissed after 800 ms, and any other code shows a toast.
						int r = json.getInt("result");
						if (r==2) {
							JSONArray data = json.getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								//选取二维码权限作为主要判断
								if ((data.getJSONObject(i).getString("powerType").equals("0")||data.getJSONObject(i).getString("powerType").contains("3"))&&((data.getJSONObject(i).getString("qrFlag").equals("1")||data.getJSONObject(i).getString("qrFlag").equals("3"))&&!data.getJSONObject(i).getString("type").equals("3")&&!list.contains(i) && !"000000".equals(data.getJSONObject(i).getString("deviceId")))) {
									list.add(i);
									// The header carries only the deviceId and location,
									// unchecked. extend is 2 when the group starts at index 0 and
									// 0 otherwise. Both differ from 1, so the click listener
									// treats it as a header.
									QRAddr addr = new QRAddr();
									addr.setQr_control(data.getJSONObject(i).getString("deviceId"));
									addr.setCity(data.getJSONObject(i).getString("city"));
									addr.setArea(data.getJSONObject(i).getString("area"));
									addr.setVillage(data.getJSONObject(i).getString("village"));
									addr.setFlag(0);
									if (i==0) {
										addr.setExtend(2);
									}else {
										addr.setExtend(0);
									}
									datas.add(addr);
									// Child row for this permission, unchecked, with extend 1.
									// qr_pass is set to the same fixed literal for every row.
									QRAddr item = new QRAddr();
									item.setCity(data.getJSONObject(i).getString("city"));
									item.setArea(data.getJSONObject(i).getString("area"));
									item.setVillage(data.getJSONObject(i).getString("village"));
									item.setBuilding(data.getJSONObject(i).getString("building"));
									item.setUnit(data.getJSONObject(i).getString("unit"));
									item.setQr_control(data.getJSONObject(i).getString("deviceId"));
									item.setQr_floor(data.getJSONObject(i).getString("liftFloor"));
									item.setQr_key(data.getJSONObject(i).getString("deviceKey"));
									item.setQr_id(data.getJSONObject(i).getInt("qrId"));
									item.setLift_id(data.getJSONObject(i).getString("deviceId"));
									item.setType(data.getJSONObject(i).getString("type"));
									item.setQrFlag(data.getJSONObject(i).getString("qrFlag"));
									item.setQr_pass("88888888");
									item.setQr_card(data.getJSONObject(i).getString("card"));
									item.setFlag(0);
									item.setExtend(1);
									
									datas.add(item);
									// Later entries with the same deviceId are added straight
									// after this child and recorded in list, so the outer loop
									// skips them. For deviceIds [A, B, A] this yields header A,
									// child 0, child 2, header B, child 1.
									for (int j = i+1; j < data.length(); j++) {
										if (data.getJSONObject(j).getString("deviceId").equals(data.getJSONObject(i).getString("deviceId"))) {
											//同一门禁的其它权限归到一起
											list.add(j);
											QRAddr another = new QRAddr();
											another.setCity(data.getJSONObject(j).getString("city"));
											another.setArea(data.getJSONObject(j).getString("area"));
											another.setVillage(data.getJSONObject(j).getString("village"));
											another.setBuilding(data.getJSONObject(j).getString("building"));
											another.setUnit(data.getJSONObject(j).getString("unit"));
											another.setQr_control(data.getJSONObject(j).getString("deviceId"));
											another.setQr_floor(data.getJSONObject(j).getString("liftFloor"));
											another.setQr_key(data.getJSONObject(j).getString("deviceKey"));
											another.setQr_id(data.getJSONObject(j).getInt("qrId"));
											another.setLift_id(data.getJSONObject(j).getString("deviceId"));
											another.setType(data.getJSONObject(j).getString("type"));
											another.setQrFlag(data.getJSONObject(j).getString("qrFlag"));
											another.setQr_pass("88888888");
											another.setQr_card(data.getJSONObject(j).getString("card"));
											another.setFlag(0);
											another.setExtend(1);
											datas.add(another);
										}
									}
								}
							}
							// An empty result still reaches the adapter below, so the list is
							// cleared on screen and the toast explains why.
							if (datas.isEmpty()) {
								Toast.makeText(context, "无二维码权限", Toast.LENGTH_LONG).show();
							}
							// datalist receives the same QRAddr objects as datas, headers
							// included, in the same order.
							for (int i = 0; i < datas.size(); i++) {
								datalist.add(datas.get(i));
							}
							adapter.setList(datas);
							adapter.notifyDataSetChanged();
						}else {
							if (Action.NETERRER==json.getInt("result")) {
								final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(context, "网络连接失败", true, null);
								TimerTask task = new java.util.TimerTask() {
									@Override
									public void run() {
										if (customWarnProgress != null) {
											customWarnProgress.dismiss();
										}
									}
								};
								new Timer().schedule(task, 800);
							}else {
								Toast.makeText(context, "获取失败请联系物业", Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, "获取失败请联系物业", Toast.LENGTH_SHORT).show();
				}
			};

		};
		
		// The request body holds only the phone from UserUtil. VolleyNet answers through handler
		// with what set to Action.JURI.
		try {
			JSONObject object = new JSONObject();
			object.put("phone", UserUtil.getPhones(context));
			
			VolleyNet.newLoadRequest(context, handler, object, Action.JURI,"bleJuri");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/**
		 * 点击事件
		 */
		adapter.setItemListener(new RecyclerViewItemListener() {
			
			// Child rows toggle their selection. Any other row is a header and toggles between
			// collapsed and expanded.
			@Override
			public void OnItemClickListener(int position) {
				//子条目
				if (datas.get(position).getExtend()==1) {
					//判断是否选中
					if (datas.get(position).getFlag()==0) {
						// The row is replaced by a new copy with flag 1 instead of being edited in
						// place. A field added to QRAddr has to be copied here and in the deselect
						// branch, or a toggle drops it.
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
						// The datalist entry is found by deviceId plus qrId, and the first match
						// is replaced, so datas and datalist then hold the same object.
						for (int i = 0; i < datalist.size(); i++) {
							if (datalist.get(i).getQr_control().equals(addr.getQr_control())&&datalist.get(i).getQr_id()==addr.getQr_id()) {
								datalist.remove(i);
								datalist.add(i, addr);
								break;
							}
						}
					}else {
						// Same as the select branch but with flag 0, which makes the finish path
						// skip this row.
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
							if (datalist.get(i).getQr_control().equals(addr.getQr_control())&&datalist.get(i).getQr_id()==addr.getQr_id()) {
								datalist.remove(i);
								datalist.add(i, addr);
								break;
							}
						}
					}
				}else {//判断是否展开
					// A header whose qrextend is 1 is collapsed here, and any other value expands
					// it. The replacement header stores the new state.
					if (datas.get(position).getQrextend()==1) {
						// Only location, deviceId and extend are kept, so the 0 or 2 header marker
						// survives the swap.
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
						// Counts every row after the header with this deviceId and removes that
						// many from position+1. This relies on the group's children sitting directly
						// after their header.
						for (int i = position+1; i < datas.size(); i++) {
							if (datas.get(i).getQr_control().equals(datas.get(position).getQr_control())) {
								count++;
							}
						}
						// Each removal at position+1 shifts the next child into that slot. For a
						// header at 3 with two children, index 4 is removed twice.
						for (int i = 0; i < count; i++) {
							datas.remove(position+1);
						}
						// The adapter is notified after datas has already shrunk, then handed the
						// list again.
						adapter.notifyItemRangeRemoved(position+1, count);
						adapter.setList(datas);
						adapter.notifyItemRangeChanged(position,count);
					}else {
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
						// Walks datalist backwards and inserts each child at position+1, so the
						// original order is restored. For children A, B, C, inserting C, then B,
						// then A yields header, A, B, C. The current selection flags come from
						// datalist.
						for (int i = datalist.size()-1; i >=0; i--) {
							// Only children (extend 1) of this device are taken, so the header's
							// own datalist entry is skipped. Because datalist holds the latest
							// copies, reinserted rows keep their checked state.
							if (datalist.get(i).getExtend()==1&&datalist.get(i).getQr_control().equals(addr.getQr_control())) {
								count++;
								datas.add(position+1, datalist.get(i));
							}
						}
						//添加数据
						adapter.notifyItemRangeInserted(position+1, count);
						// The adapter is given datas again after the insert notification so its
						// rows match the expanded list.
						adapter.setList(datas);
						adapter.notifyItemRangeChanged(position, count);
					}
				}
			}
		});
	}
}

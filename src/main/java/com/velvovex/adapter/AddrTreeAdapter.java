/*
 * Shows address groups as an expandable list, one group per JSONArray, with the first entry's
 * "village" as the header. Each group has a single child row, a nested ListView that lists the
 * whole array through AddrListVillageAdapter. The nested list is sized to the full height of its
 * rows. Tapping an entry writes that entry's fields to the "qingniu" SharedPreferences and then
 * sends message 101 to the Handler passed to the constructor.
 */
package com.velvovex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovex.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;

import velvovex.com.qingniu.R;

public class AddrTreeAdapter extends BaseExpandableListAdapter {
    /**父级*/
    private ArrayList<JSONArray> childList = new ArrayList<>();
    /**
     * Used to inflate the group and child layouts, to build the nested adapters and to open the
     * preferences file on click.
     */
    private Context context;

    /**
     * Receives message 101 after a tapped entry has been committed to preferences.
     */
    private Handler handler;

    public AddrTreeAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Keeps the caller's list by reference and does not call notifyDataSetChanged. A null list
     * makes getGroupCount throw a NullPointerException.
     */
    public void setDataSource(ArrayList<JSONArray> list) {
        this.childList = list;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, the nested list that holds all entries of that group.
        return 1;
    }
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }
    @Override
    public int getGroupCount() {
        // There is one group per JSONArray, so a list of 4 arrays gives 4 headers.
        return childList.size();
    }
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Head head;
        // Recycled views carry their Head in the tag, so the lookups by id only run when a view is
        // first inflated.
        if (convertView == null) {
            convertView= View.inflate(context, R.layout.mystation_2_adapter, null);
            head = new Head();
            head.imageArrow = (ImageView) convertView.findViewById(R.id.myStation_2_arrow);
            head.addressText = (TextView) convertView.findViewById(R.id.myStation_2_address);
            convertView.setTag(head);
        } else {
            head = (Head) convertView.getTag();
        }
        JSONArray model = childList.get(groupPosition);
        try {
            // An empty array makes getJSONObject(0) throw, and the exception is caught here, so a
            // recycled header keeps the text of whatever group it showed before.
            head.addressText.setText(model.getJSONObject(0).getString("village"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Item item;
        // Final so the click listener below reads the array of this group, not whichever group the
        // view is bound to later.
        final JSONArray model = childList.get(groupPosition);
        if (convertView == null) {
            item = new Item();
            convertView = View.inflate(context, R.layout.record_list, null);
            item.record_List = (ListView) convertView.findViewById(R.id.record_list);
            convertView.setTag(item);
        } else {
            item = (Item) convertView.getTag();
        }
        // A fresh nested adapter is made on every bind, so a recycled child row never shows
        // another group's entries.
        AddrListVillageAdapter adapter = new AddrListVillageAdapter(context);
        item.record_List.setAdapter(adapter);
        adapter.setData(model);
        adapter.notifyDataSetChanged();
        // Must run after setAdapter and setData, because it measures through listView.getAdapter()
        // and counts the rows of the current model.
        setListViewHeightBasedOnChildren(item.record_List);
        // Setting the listener replaces the one from any earlier bind of this recycled view.
        item.record_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    //存储 id deviceId
                    SharedPreferences prefs = context.getSharedPreferences(
                            "qingniu", Context.MODE_PRIVATE);
                    // The click position indexes model, the same array given to the nested
                    // adapter. A missing key throws before anything is stored, and message 101
                    // is not sent.
                    prefs.edit().putString("passDevice",
                            model.getJSONObject(position).getString("deviceId"))
                    .putString("passType",
                            model.getJSONObject(position).getString("type"))
                    .putString("passLink",
                            model.getJSONObject(position).getString("link"))
                    .putString("passId",
                            model.getJSONObject(position).getString("id"))
                    .putString("passAddrId",
                            model.getJSONObject(position).getString("addrId"))
                    .putString("passAddr",
                            model.getJSONObject(position).getString("village")
                            + model.getJSONObject(position).getString("building")
                    + model.getJSONObject(position).getString("unit")).commit();
                    handler.sendEmptyMessage(101);
                    // Runs only after the commit and message succeed, and reads "unit" again from
                    // the same entry.
                    LogUtil.log("" + model.getJSONObject(position).getString("unit"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return convertView;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The child row itself takes no selection, and taps are handled by the nested list's item
        // listener.
        return false;
    }

    /**
     * Gives the ListView a fixed height equal to all its rows plus the dividers between them. For
     * example, 3 rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // With no adapter there is nothing to measure, so the current height is left as it is.
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {// listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // Both zeros are MeasureSpec UNSPECIFIED, so each row reports the height it wants and
            // is not bound to the list's width.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Max with 0 keeps an empty adapter at height 0 rather than a negative divider term.
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
    }

    class Item {
        ListView record_List;
    }

    class Head {
        ImageView imageArrow;
        TextView addressText;
    }
}

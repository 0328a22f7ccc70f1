/*
 * Lists detection templates from the shared MyUtils.mTemplateList and keeps a check flag per name
 * in MyUtils.mTemplateChecked. MainActivity.sendDevInfo is called after every toggle. The adapter
 * holds no data of its own and reads both statics on every call, so notifyDataSetChanged is enough
 * to show changes. A local receiver, active only while resumed, triggers that refresh and switches
 * between the list and the empty-state text.
 */
package com.example.paicam.view;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.paicam.MainActivity;
import com.example.paicam.R;
import com.example.paicam.util.MyUtils;

import java.util.ArrayList;

/**
 * 检测模板选择界面
 *
 * 展示模板列表（MyUtils.mTemplateList），
 * 勾选状态存储在 MyUtils.mTemplateChecked。
 * 勾选/取消勾选后调用 MainActivity.sendDevInfo()。
 *
 * 接收广播 ACTION_TEMPLATE_UPDATE 刷新列表。
 */
public class TemplateFragment extends Fragment {

    public static final String ACTION_TEMPLATE_UPDATE = "com.example.paicam.TEMPLATE_UPDATE";

    private ListView         listView;
    private TextView         tvEmpty;
    private TemplateAdapter  adapter;

    /**
     * The action check matches the single filter used in onResume. updateEmptyState runs first, so
     * the list becomes visible before it is redrawn.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_TEMPLATE_UPDATE.equals(intent.getAction())) {
                updateEmptyState();
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_template, container, false);
        listView = rootView.findViewById(R.id.template_list);
        tvEmpty  = rootView.findViewById(R.id.tv_template_empty);

        adapter = new TemplateAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the shared list directly. Flags are keyed by name, so duplicate
            // names share one check state.
            String name    = MyUtils.mTemplateList.get(position);
            Boolean checked = MyUtils.mTemplateChecked.get(name);
            // A name with no entry counts as unchecked, so the first tap stores TRUE. After that,
            // TRUE becomes FALSE and FALSE becomes TRUE.
            MyUtils.mTemplateChecked.put(name, checked == null ? Boolean.TRUE : !checked);
            adapter.notifyDataSetChanged();
            // 勾选变化后发送设备信息
            MainActivity ma = (MainActivity) getActivity();
            // The change is pushed on every tap, including unchecking, with no batching.
            if (ma != null) ma.sendDevInfo();
        });
        updateEmptyState();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, new IntentFilter(ACTION_TEMPLATE_UPDATE));
        updateEmptyState();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    private void updateEmptyState() {
        // An empty list shows only tvEmpty. Otherwise only the list is shown.
        boolean empty = MyUtils.mTemplateList.isEmpty();
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /** 返回当前勾选的模板名称列表 */
    public ArrayList<String> getCheckedTemplates() {
        // Names are returned in list order. A missing or FALSE flag leaves a name out, and a
        // duplicate name that is checked is added once per occurrence.
        ArrayList<String> result = new ArrayList<>();
        for (String name : MyUtils.mTemplateList) {
            Boolean checked = MyUtils.mTemplateChecked.get(name);
            if (checked != null && checked) result.add(name);
        }
        return result;
    }

    // ── Adapter ─────────────────────────────────────────────────────────────

    private static class TemplateAdapter extends BaseAdapter {
        @Override public int    getCount()        { return MyUtils.mTemplateList.size(); }
        @Override public Object getItem(int pos)  { return MyUtils.mTemplateList.get(pos); }
        /**
         * The row position serves as the id, so ids change whenever the shared list is reordered.
         */
        @Override public long   getItemId(int pos){ return pos; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is. Both the name and the checkbox are overwritten
            // below, so no stale values remain.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_template, parent, false);
            }
            String name    = MyUtils.mTemplateList.get(position);
            // A missing flag is shown unchecked, matching both the click toggle and
            // getCheckedTemplates.
            Boolean checked = MyUtils.mTemplateChecked.get(name);
            ((TextView) convertView.findViewById(R.id.item_name)).setText(name);
            ((CheckBox) convertView.findViewById(R.id.item_checkbox))
                    .setChecked(checked != null && checked);
            return convertView;
        }
    }
}

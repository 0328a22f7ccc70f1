/*
 * Shows the images kept in MyUtils.mImageHistory as a grid, lets the user select one, and sends it
 * again for printing with a chosen copy count. A private adapter keeps its own copy of the history
 * list, which is refreshed on resume and after clearing. The fragment tracks the selected
 * position, which both the adapter highlight and doReprint read. The upload runs on a new
 * background thread, and its outcome comes back to the UI thread as a toast.
 */
package com.example.paicam.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.paicam.R;
import com.example.paicam.util.MyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 补打页面
 * 显示历史图片网格，支持选择、设置数量、补打
 */
public class ReprintFragment extends Fragment {

    private GridView gridView;
    private EditText editCount;
    private Button btnReprint;

    private PhotoGridAdapter adapter;
    /**
     * Grid position of the selection, or -1 for none; it indexes mImageHistory directly, which
     * works because the adapter lists the history in the same order.
     */
    private int selectedIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reprint, container, false);

        gridView = view.findViewById(R.id.reprint_grid);
        editCount = view.findViewById(R.id.reprint_count);
        btnReprint = view.findViewById(R.id.reprint_btn);

        adapter = new PhotoGridAdapter(getActivity());
        gridView.setAdapter(adapter);

        // 清空历史按钮：回收Bitmap并清空列表
        View btnClear = view.findViewById(R.id.reprint_clear_btn);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bitmaps are recycled before the list is cleared; the adapter's copy still holds
                // these items until the refresh below, and getView shows a placeholder for any
                // recycled bitmap.
                for (MyUtils.ImageItem item : MyUtils.mImageHistory) {
                    if (item.bmp != null && !item.bmp.isRecycled()) {
                        item.bmp.recycle();
                    }
                }
                MyUtils.mImageHistory.clear();
                selectedIndex = -1;
                adapter.refresh();
                Toast.makeText(getActivity(), "已清空历史图像", Toast.LENGTH_SHORT).show();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // 再次点击同一张则取消选择，否则选中新的
                if (selectedIndex == pos) {
                    selectedIndex = -1;
                } else {
                    selectedIndex = pos;
                }
                adapter.setSelected(selectedIndex);
            }
        });

        btnReprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReprint();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次切换到此页面时刷新数据并清除选择状态
        adapter.refresh();
        // An old index could point at a different image once the shared history list changes, so
        // it is reset along with the highlight.
        selectedIndex = -1;
        adapter.setSelected(-1);
    }

    /**
     * 执行补打：上传所选照片及其 rawJpeg 到电脑端打印
     */
    private void doReprint() {
        // Checked against the live history size, since the list can shrink after the selection was
        // made.
        if (selectedIndex < 0 || selectedIndex >= MyUtils.mImageHistory.size()) {
            Toast.makeText(getActivity(), "请先选择一张照片", Toast.LENGTH_SHORT).show();
            return;
        }

        // Blank, non-numeric, zero or negative input all fall back to one copy: "abc" and "-2"
        // both give 1, while "3" gives 3.
        int printCount = 1;
        try {
            printCount = Integer.parseInt(editCount.getText().toString().trim());
            if (printCount <= 0) printCount = 1;
        } catch (Exception e) {
            printCount = 1;
        }

        // No request is attempted until a client IP has been recorded, which MyHandler does on
        // message 1001.
        if (MyUtils.strPaiClientIP == null || MyUtils.strPaiClientIP.isEmpty()) {
            Toast.makeText(getActivity(), "未连接电脑端，无法补打", Toast.LENGTH_SHORT).show();
            return;
        }

        // The item and the count are read on the UI thread and captured as finals, so the
        // background thread uses the selection as it was at the tap.
        final MyUtils.ImageItem item = MyUtils.mImageHistory.get(selectedIndex);
        final int finalCount = printCount;

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Bitmap> list = new ArrayList<>();
                list.add(item.bmp);
                Map<String, String> map = new HashMap<>();
                map.put("print_count", "" + finalCount);
                // 使用原文件名（若有），否则用 photo.jpg
                String fname = (item.file != null && !item.file.isEmpty())
                        ? new File(item.file).getName() : "photo.jpg";
                map.put("file_name", fname);
                map.put("dev_name", MyUtils.GetDeviceName());
                map.put("template_name", MyUtils.getCheckedTemplateJson());
                // Sends type 6 with no handler, so no progress messages are posted; the result is
                // only checked for being non-null and non-empty.
                String result = MyUtils.HttpUploadPhotos(map, list, item.rawJpeg, null, 6);
                // Returns null once the fragment is detached, and then no toast is shown; the
                // toast uses the activity found here, since it may detach before the toast runs.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null && !result.isEmpty()) {
                                Toast.makeText(activity, "补打成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, "补打失败，请检查连接", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    // ===== 内部适配器 =====
    private static class PhotoGridAdapter extends BaseAdapter {
        private final Context context;
        /**
         * Snapshot of the history list, so the grid sees no history change until refresh copies it
         * again.
         */
        private final ArrayList<MyUtils.ImageItem> items = new ArrayList<>();
        private int selectedPos = -1;

        PhotoGridAdapter(Context context) {
            this.context = context;
        }

        /** 从 mImageHistory 刷新数据列表 */
        void refresh() {
            items.clear();
            items.addAll(MyUtils.mImageHistory);
            notifyDataSetChanged();
        }

        void setSelected(int pos) {
            this.selectedPos = pos;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        /**
         * Row views are reused when convertView is non-null, so every child is set here for the
         * new position, not only when the row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_reprint_photo, parent, false);
            }
            ImageView imgPhoto = convertView.findViewById(R.id.item_photo);
            View overlay = convertView.findViewById(R.id.item_selected_overlay);
            View check = convertView.findViewById(R.id.item_check);

            MyUtils.ImageItem item = items.get(position);
            // Items whose bitmap was recycled, for example by the clear button, get the gallery
            // icon instead, since Android cannot draw a recycled bitmap.
            if (item.bmp != null && !item.bmp.isRecycled()) {
                imgPhoto.setImageBitmap(item.bmp);
            } else {
                imgPhoto.setImageResource(android.R.drawable.ic_menu_gallery);
            }

            // Only the position equal to selectedPos shows the overlay and check mark; -1 matches
            // no position, so nothing is highlighted.
            boolean isSelected = (position == selectedPos);
            overlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            check.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }
}

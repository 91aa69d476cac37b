/*
 * Shows in-progress and finished downloads in two lists that a radio group switches between, with
 * an edit mode for deleting selected rows. Both lists are loaded from FileInfoDBManager in onStart
 * and again when a tab is chosen, a download finishes or a deletion happens. Each list has a map
 * from row position to a selected flag; the map is handed to that list's adapter and rebuilt
 * whenever the list's contents change. The select-all check box and the per-row checks update each
 * other, with isItemCheck keeping them from looping. A confirmed delete removes database rows
 * keyed by the MD5 of each URL, cancels in-progress downloads through DownloadManager and deletes
 * finished files from the download folder.
 */
package com.solmerel.bicdroidschool.down.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solmerel.bicdroidschool.R;
import com.solmerel.bicdroidschool.down.adapter.DownloadedAdapter;
import com.solmerel.bicdroidschool.down.adapter.DownloadingAdapter;
import com.solmerel.bicdroidschool.down.bean.FileInfoBean;
import com.solmerel.bicdroidschool.down.bean.FileInfoDBManager;
import com.solmerel.bicdroidschool.down.down.DownloadManager;
import com.solmerel.bicdroidschool.down.utils.DownUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.MD5;

/**
 * Acts as the click listener for the back, edit and delete views, the checked-change listener for
 * the radio group and, through the other onCheckedChanged overload, for the select-all check box.
 */
public class DownActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * True while delete checkboxes and the delete bar are shown; it is handed to both adapters
     * through isShowDelete after every reload.
     */
    boolean isEdit = false;
    /**
     * Set by a row's check callback just before it changes the select-all box itself, so the box's
     * listener leaves the per-row marks alone; the listener then resets it to false.
     */
    boolean isItemCheck = false;
    RecyclerView rlDowning;
    RecyclerView rlDowned;
    ImageView ivBack;
    TextView tvEdit;
    RadioGroup rgDown;
    RadioButton rbDowning;
    RadioButton rbDowned;
    LinearLayout llDowned;
    TextView tvDelete;
    LinearLayout llDelete;

    /**
     * 下载完成
     */
    List<FileInfoBean> downedList;
    /**
     * 正在下载
     */
    List<FileInfoBean> downingList;
    DownloadedAdapter downloadedAdapter;
    DownloadingAdapter downloadingAdapter;
    LinearLayoutManager linearLayoutManager;
    CheckBox selectAllCB;
    LinearLayout deleteAllLL;
    Activity mActivity;
    DownloadManager mDownloadManager;
    /**
     * 标记正在下载 被选中删除条目
     */
    Map<Integer, Boolean> mDeleteSelectDowning;
    /**
     * 标记已下载 被选中删除条目
     */
    Map<Integer, Boolean> mDeleteSelectDowned;
    /**
     * 数据库
     */
    private FileInfoDBManager dbManager;
    /**
     * 数据集合
     */
    private ArrayList<FileInfoBean> fileBeans;
    /**
     * 默认文件保存路径; paths are built under it when finished files are deleted.
     */
    private String DEFAULT_FILE_DIR;
    /**
     * 当前房展示的是哪个
     */
    private boolean mWhichCheck = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down);
        mActivity = this;
        // The trailing separator lets a finished file's name be appended directly when its file is
        // deleted.
        DEFAULT_FILE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "DownLoad_ZhengDa" + File.separator;
        mDownloadManager = DownloadManager.getInstance();
        dbManager = FileInfoDBManager.getInstance();
        // Views and listeners must exist before the radio button is checked below, because
        // checking it can run the group listener, which uses both adapters and tvEdit.
        initView();
        initListener();
        // If the button was not already checked, the group listener runs and selects the
        // in-progress tab with edit mode off.
        rbDowning.setChecked(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every start picks up downloads that were added, finished or removed while
        // the screen was hidden.
        initDowningData();
        initDownedData();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.activity_down_back_iv);
        tvEdit = (TextView) findViewById(R.id.activity_down_edit_tv);
        rgDown = (RadioGroup) findViewById(R.id.activity_down_rg);
        rbDowning = (RadioButton) findViewById(R.id.activity_down_downing_rb);
        rbDowned = (RadioButton) findViewById(R.id.activity_down_downed_rb);
        rlDowning = (RecyclerView) findViewById(R.id.activity_down_downing_rv);
        rlDowned = (RecyclerView) findViewById(R.id.activity_down_downed_rv);
        llDowned = (LinearLayout) findViewById(R.id.activity_down_downed_ll);
        tvDelete = (TextView) findViewById(R.id.activity_down_downed_delete_tv);
        llDelete = (LinearLayout) findViewById(R.id.activity_down_downed_delete_ll);
        selectAllCB = (CheckBox) findViewById(R.id.activity_down_downed_delete_all_cb);
        deleteAllLL = (LinearLayout) findViewById(R.id.activity_down_downed_delete_all_ll);
        // The lists are created once, handed to the adapters' constructors and later only cleared
        // and refilled, never replaced; notifyDataSetChanged follows each refill.
        if (downingList == null) {
            downingList = new ArrayList<>();
        } else {
            downingList.clear();
        }
        if (downedList == null) {
            downedList = new ArrayList<>();
        } else {
            downedList.clear();
        }
        if (fileBeans == null) {
            fileBeans = new ArrayList<>();
        } else {
            fileBeans.clear();
        }
        if (mDeleteSelectDowning == null) {
            mDeleteSelectDowning = new HashMap<>(0);
        }
        if (mDeleteSelectDowned == null) {
            mDeleteSelectDowned = new HashMap<>(0);
        }
        if (downloadingAdapter == null) {
            downloadingAdapter = new DownloadingAdapter(mActivity, downingList);
        }
        if (downloadedAdapter == null) {
            downloadedAdapter = new DownloadedAdapter(mActivity, downedList);
        }
        if (linearLayoutManager == null) {
            linearLayoutManager = new LinearLayoutManager(mActivity);
        }
        rlDowning.setHasFixedSize(true);
        rlDowning.setAdapter(downloadingAdapter);
        // Each RecyclerView gets its own LayoutManager, since one manager cannot be attached to
        // two views at once.
        rlDowning.setLayoutManager(new LinearLayoutManager(mActivity));
        rlDowned.setHasFixedSize(true);
        rlDowned.setAdapter(downloadedAdapter);
        rlDowned.setLayoutManager(new LinearLayoutManager(mActivity));
        // The in-progress list is the one shown first, matching the radio button checked in
        // onCreate.
        rlDowning.setVisibility(View.VISIBLE);
        rlDowned.setVisibility(View.GONE);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        tvEdit.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
        rgDown.setOnCheckedChangeListener(this);
        selectAllCB.setOnCheckedChangeListener(this);
        downloadingAdapter.setOnFinishListener(new DownloadingAdapter.DowningInterface() {
            @Override
            public void onFinish() {
                // A download that finishes moves from one list to the other, so the finished list
                // is reloaded, and the in-progress marks lose the position that no longer exists.
                mDeleteSelectDowning.remove(downingList.size());
                // Only the finished list is reloaded here; the in-progress list is reloaded when
                // its tab is chosen or the screen starts again.
                initDownedData();
            }
        });
        downloadingAdapter.setOnItemCheckListener(new DownloadingAdapter.DowningCheckInterface() {
            @Override
            public void onCheck() {
                // The flags are copied out of the map so checkAllValue can tell whether every row
                // is selected, e.g. marks {0: true, 1: true} give true and the box is ticked.
                ArrayList<Boolean> checkList = new ArrayList<>();
                for (Integer i : mDeleteSelectDowning.keySet()) {
                    checkList.add(mDeleteSelectDowning.get(i));
                }
                isItemCheck = true;
                boolean isAllChecked = checkAllValue(checkList);
                boolean lastStatus = selectAllCB.isChecked();
                // A check box only notifies its listener when its state changes, so when the state
                // already matches, no callback will clear isItemCheck and it is cleared here
                // instead.
                if (lastStatus == isAllChecked) {
                    isItemCheck = false;
                } else {
                    selectAllCB.setChecked(isAllChecked);
                }
            }
        });
        downloadedAdapter.setOnItemCheckListener(new DownloadedAdapter.DownedCheckInterface() {
            @Override
            public void onCheck() {
                // Same sync as for the in-progress list, applied to the finished list's marks.
                ArrayList<Boolean> checkList = new ArrayList<>();
                for (Integer i : mDeleteSelectDowned.keySet()) {
                    checkList.add(mDeleteSelectDowned.get(i));
                }
                isItemCheck = true;
                boolean isAllChecked = checkAllValue(checkList);
                boolean lastStatus = selectAllCB.isChecked();
                if (lastStatus == isAllChecked) {
                    isItemCheck = false;
                } else {
                    selectAllCB.setChecked(isAllChecked);
                }
            }
        });
        // The adapter reports a single id; it is wrapped in a list because deleteById takes a
        // list, and the finished list is reloaded so the row disappears.
        downloadedAdapter.setNoExistsInterface(new DownloadedAdapter.NoExistsInterface() {
            @Override
            public void onDelete(String id) {
                List<String> idList = new LinkedList<>();
                idList.add(id);
                dbManager.deleteById(idList);
                initDownedData();
            }
        });
    }

    /**
     * With one entry, that entry is the answer. With more, neighbouring pairs are ANDed and the
     * loop stops at the first false: [true, true, false] gives true at i = 0, false at i = 1, so
     * false is returned. The list must hold at least one entry, because the single-entry branch
     * reads index 0.
     */
    private boolean checkAllValue(List<Boolean> list) {
        boolean isAllChecked = false;
        if (list.size() != 1) {
            for (int i = 0; i < list.size() - 1; i++) {
                isAllChecked = list.get(i) && (list.get(i + 1));
                if (!isAllChecked) {
                    break;
                }
            }
            return isAllChecked;
        }
        return list.get(0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A change made by the user, or by edit mode starting or ending, is copied into every mark
        // of both lists; a change made from a row callback only reflects the rows and is skipped.
        if (!isItemCheck) {
            for (Integer i : mDeleteSelectDowned.keySet()) {
                mDeleteSelectDowned.put(i, isChecked);
            }
            for (Integer i : mDeleteSelectDowning.keySet()) {
                mDeleteSelectDowning.put(i, isChecked);
            }
            // Both adapters are refreshed so the row checkboxes show the new marks.
            downloadedAdapter.notifyDataSetChanged();
            downloadingAdapter.notifyDataSetChanged();
        }
        isItemCheck = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_down_back_iv:
                mActivity.finish();
                break;
            case R.id.activity_down_edit_tv:
                // Entering edit mode clears the in-progress marks and unticks select-all; because
                // isItemCheck is false at that point, unticking also clears every mark in both
                // maps if the box was ticked.
                if (!isEdit) {
                    isEdit = true;
                    tvEdit.setText("完成");
                    for (int i = 0; i < downingList.size(); i++) {
                        mDeleteSelectDowning.put(i, false);
                    }
                    downloadingAdapter.isShowDelete(isEdit);
                    downloadedAdapter.isShowDelete(isEdit);
                    selectAllCB.setChecked(false);
                    llDelete.setVisibility(View.VISIBLE);
                    deleteAllLL.setVisibility(View.VISIBLE);
                } else {
                    // Leaving edit mode hides the delete bar and resets the finished marks, so a
                    // later edit session starts with nothing selected.
                    isEdit = false;
                    tvEdit.setText("编辑");
                    for (int i = 0; i < downedList.size(); i++) {
                        mDeleteSelectDowned.put(i, false);
                    }
                    downloadingAdapter.isShowDelete(isEdit);
                    downloadedAdapter.isShowDelete(isEdit);
                    selectAllCB.setChecked(false);
                    llDelete.setVisibility(View.GONE);
                    deleteAllLL.setVisibility(View.GONE);
                }
                break;
            case R.id.activity_down_downed_delete_tv:
                // mWhichCheck is true on the in-progress tab; the dialog is only shown if that
                // tab's map has at least one true mark, otherwise a toast asks the user to select
                // rows first.
                if (mWhichCheck) {
                    boolean deleteDowning = false;
                    for (Integer i : mDeleteSelectDowning.keySet()) {
                        if (mDeleteSelectDowning.get(i)) {
                            deleteDowning = true;
                        }
                    }

                    if (deleteDowning) {
                        createDialog();
                    } else {
                        Toast.makeText(mActivity, "您还没有选择将要删除的条目", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    boolean deleteDowned = false;
                    for (Integer i : mDeleteSelectDowned.keySet()) {
                        if (mDeleteSelectDowned.get(i)) {
                            deleteDowned = true;
                        }
                    }
                    if (deleteDowned) {
                        createDialog();
                    } else {
                        Toast.makeText(mActivity, "您还没有选择将要删除的条目", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    private void createDialog() {
        // The neutral button has an empty handler because a button press already dismisses the
        // dialog; only the positive button deletes.
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle("提示")
                .setMessage("确定删除?")
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The radio button itself is passed because deleteItem switches on the id
                        // of the view it receives.
                        if (rbDowned.isChecked()) {
                            deleteItem(rbDowned);
                        } else {
                            deleteItem(rbDowning);
                        }
                    }
                })
                .create();
        // Styling happens after show() because the message view and the buttons can only be looked
        // up once the dialog has been created.
        dialog.show();
        //字体颜色
        TextView tvMsg = (TextView) dialog.findViewById(android.R.id.message);
        tvMsg.setTextSize(16);
        tvMsg.setTextColor(Color.parseColor("#4E4E4E"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(12);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor("#8C8C8C"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(16);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#1DA6DD"));
        //是否点击空白处消失
        dialog.setCancelable(false);
        //反射AlertDialog标题
        try {
            // The title view is reached through AlertDialog's private controller fields by
            // reflection; if a field is absent, the exception is caught and printed and the dialog
            // keeps its default title.
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(dialog);
            Field mTitleView = mAlertController.getClass().getDeclaredField("mTitleView");
            mTitleView.setAccessible(true);
            TextView tvTitle = (TextView) mTitleView.get(mAlertController);
            if (tvTitle != null) {
                tvTitle.setTextSize(16);
                tvTitle.setTextColor(Color.parseColor("#000000"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rows are chosen by the position keys in the selection maps, so the lists must not be
     * reloaded between the user's selection and this call; the reload comes only after the ids and
     * URLs are collected.
     */
    private void deleteItem(View v) {
        switch (v.getId()) {
            case R.id.activity_down_downing_rb:
                /**
                 * 删除正在下载的信息
                 */
                List<String> ids = new ArrayList<>();
                List<String> urls = new ArrayList<>();
                for (Integer i : mDeleteSelectDowning.keySet()) {
                    if (mDeleteSelectDowning.get(i)) {
                        // Database rows are deleted by the MD5 of the download URL, so the id is
                        // derived from the URL rather than read from the row.
                        ids.add(MD5.md5(downingList.get(i).getUrl()));
                        urls.add(downingList.get(i).getUrl());
                    }
                }
                for (String url : urls) {
                    // Each download is cancelled and its entry removed from the manager's task
                    // collection before the database rows go.
                    mDownloadManager.cancel(url);
                    mDownloadManager.getDownloadTasks().remove(url);
                }
                dbManager.deleteById(ids);
                // The reloaded list differs from the old one, so the marks are rebuilt from
                // position 0 with every row unselected.
                initDowningData();
                break;
            case R.id.activity_down_downed_rb:
                /**
                 * 删除已完成的，连带文件信息一起删除
                 */
                List<String> downedIds = new ArrayList<>();
                List<File> files = new ArrayList<>();
                for (Integer i : mDeleteSelectDowned.keySet()) {
                    if (mDeleteSelectDowned.get(i)) {
                        downedIds.add(MD5.md5(downedList.get(i).getUrl()));
                        // The file path is the download folder plus the row's file name, e.g. a
                        // file name of a.mp4 becomes DEFAULT_FILE_DIR followed by a.mp4.
                        files.add(new File(DEFAULT_FILE_DIR + downedList.get(i).getFileName()));
                    }
                }
                // Rows are removed before the files, and files that are already gone are skipped
                // in deleteFiles.
                dbManager.deleteById(downedIds);
                deleteFiles(files);
                initDownedData();
                break;
        }
    }

    private void deleteFiles(List<File> files) {
        for (File file : files) {
            // The result of delete() is not checked, so a file that cannot be removed leaves no
            // error.
            if (file.exists()) {
                file.delete();
            }
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.activity_down_downing_rb:
                mWhichCheck = true;
                // Setting isEdit to true before calling onClick makes it take the leave-edit
                // branch, so switching tabs always ends edit mode, resets the edit label and hides
                // the delete bar.
                isEdit = true;
                // Cleared so that unticking the select-all box in onClick also clears every
                // per-row mark.
                isItemCheck = false;
                onClick(tvEdit);
                initDowningData();
                rlDowning.setVisibility(View.VISIBLE);
                rlDowned.setVisibility(View.GONE);
                break;
            case R.id.activity_down_downed_rb:
                mWhichCheck = false;
                isEdit = true;
                isItemCheck = false;
                onClick(tvEdit);
                initDownedData();
                rlDowning.setVisibility(View.GONE);
                rlDowned.setVisibility(View.VISIBLE);
                break;
        }
    }

    //初始化数据的方法
    private void initDowningData() {
        // The database result is compared with the list on screen; only when they differ are the
        // list and its marks rebuilt, otherwise the rows stay as they are and only the marks are
        // reset.
        List<FileInfoBean> resultIng = dbManager.getDowningList();
        if (!DownUtils.isListEqual(resultIng, downingList)) {
            Log.e("initDownedData", "true");
            downingList.clear();
            // Marks are keyed by position, so they are cleared with the list and refilled as 0 to
            // n-1, all false; with an empty result both stay empty.
            mDeleteSelectDowning.clear();
            if (resultIng != null && resultIng.size() > 0) {
                for (int i = 0; i < resultIng.size(); i++) {
                    mDeleteSelectDowning.put(i, false);
                }
                downloadingAdapter.setDeleteSelect(mDeleteSelectDowning);
                downingList.addAll(resultIng);
            }
            downloadingAdapter.notifyDataSetChanged();
        } else {
            for (Integer i : mDeleteSelectDowning.keySet()) {
                mDeleteSelectDowning.put(i, false);
            }
        }
        // Applied on both paths so the adapter's checkbox display follows the current edit mode
        // after every reload.
        downloadingAdapter.isShowDelete(isEdit);
    }

    //初始化数据的方法
    private void initDownedData() {
        // Same reload rules as initDowningData, applied to finished downloads and their marks.
        List<FileInfoBean> resultEd = dbManager.getDownedList();
        if (!DownUtils.isListEqual(resultEd, downedList)) {
            Log.e("initDownedData", "false");
            downedList.clear();
            mDeleteSelectDowned.clear();
            if (resultEd != null && resultEd.size() > 0) {

                for (int i = 0; i < resultEd.size(); i++) {
                    mDeleteSelectDowned.put(i, false);
                }
                downloadedAdapter.setDeleteSelect(mDeleteSelectDowned);
                downedList.addAll(resultEd);
            }
            downloadedAdapter.notifyDataSetChanged();
        } else {
            for (Integer i : mDeleteSelectDowned.keySet()) {
                mDeleteSelectDowned.put(i, false);
            }
        }
        // The finished adapter gets the current edit mode on every reload, including reloads after
        // a delete or a finished download.
        downloadedAdapter.isShowDelete(isEdit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

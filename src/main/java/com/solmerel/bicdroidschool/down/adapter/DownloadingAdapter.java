/*
 * Shows in-progress downloads as rows with a progress bar, a percentage, the size and a
 * start/pause checkbox, each row tied to the DownloadTask that the DownloadManager singleton keeps
 * for the row's URL. Binding looks up or creates that task and installs a new listener on it,
 * which writes progress and length into the bean and updates the holder's views only while the
 * holder still shows that task. On completion the bean and task are removed, the list is refreshed
 * and the finish callback runs, so setOnFinishListener must be called before any download
 * completes. Edit mode shows delete checkboxes backed by a caller map keyed by position, disables
 * start/pause and pauses running tasks.
 */
package com.solmerel.bicdroidschool.down.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solmerel.bicdroidschool.R;
import com.solmerel.bicdroidschool.down.bean.FileInfoBean;
import com.solmerel.bicdroidschool.down.down.DownloadListener;
import com.solmerel.bicdroidschool.down.down.DownloadManager;
import com.solmerel.bicdroidschool.down.down.DownloadTask;
import com.solmerel.bicdroidschool.down.utils.DownUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadingAdapter extends RecyclerView.Adapter<DownloadingAdapter.ItemViewHolder> {
    private boolean mIsEdit = false;
    
    /**
     * The caller's list itself: onFinished removes finished beans from it.
     */
    List<FileInfoBean> mList;
    private ArrayList<ItemViewHolder> allView;
    private Map<Integer, Boolean> mDeleteSelect;
    private DowningCheckInterface mDowningCheckInterface;
    private Context mContext;

    DownloadManager mDownloadManager;
    /**
     * Task map from the manager keyed by URL; it is read again after each add so the new task can
     * be found.
     */
    private ConcurrentHashMap<String, DownloadTask> mDownloadTasks;

    //---完成-------------
    private DowningInterface mDowningInterface;

    public DownloadingAdapter(Context context, List<FileInfoBean> moduleList) {
        mContext = context;
        this.mList = moduleList;

        if (allView == null) {
            allView = new ArrayList<>();
        }

        mDownloadManager = DownloadManager.getInstance();//保证是单例的
        mDownloadTasks = mDownloadManager.getDownloadTasks();//获取一次下载任务
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_downloading, parent, false);
        ItemViewHolder itemViewHolder = new ItemViewHolder(view);
        allView.add(itemViewHolder);
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        final FileInfoBean bean = mList.get(position);
        holder.tvTitle.setText(bean.getFileName());
        holder.pbDown.setMax(100);
        // Progress is a fraction from 0 to 1: for 0.4567 the text reads "45.67%" and the bar,
        // whose maximum is 100, gets 45 because the cast truncates.
        holder.tvSpeed.setText(String.format("%.2f", bean.getProgress() * 100) + "%");
        holder.pbDown.setProgress((int) (bean.getProgress() * 100));
        // A length of 0 is shown as unknown size until onSetLength delivers the real length.
        holder.tvTotal.setText(bean.getLength() == 0 ? "未知大小" :
                DownUtils.sizeFormatNum2String(bean.getLength()));

        // A recycled holder still carries the previous row's listeners; they are dropped so that
        // setChecked here and below neither writes the old position nor starts or pauses the old
        // row's download.
        holder.cbDelete.setOnCheckedChangeListener(null);
        holder.cbStartPause.setOnCheckedChangeListener(null);
        if (mIsEdit) {
            holder.cbDelete.setChecked(mDeleteSelect.get(position));
            holder.cbDelete.setVisibility(View.VISIBLE);
        } else {
            holder.cbDelete.setVisibility(View.GONE);
        }

        // If the manager has no task for this URL (never added, or removed after an error), one is
        // added and looked up again so the holder is never bound without a task.
        holder.downloadTask = mDownloadTasks.get(bean.getUrl());
        if (holder.downloadTask == null) {//不存在,新建
            mDownloadManager.add(bean.getUrl(), bean.getFileName(), null);//添加到下载列表
            mDownloadTasks = mDownloadManager.getDownloadTasks();//重新获取下载任务
            holder.downloadTask = mDownloadTasks.get(bean.getUrl());
        }

        // The listener writes to this holder only while the holder is still bound to this task;
        // once the holder is recycled for another row, its views belong to that row.
        final DownloadTask boundTask = holder.downloadTask;
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onFinished() {
                //下载完成
                Toast.makeText(mContext, bean.getFileName() + " 下载完成!", Toast.LENGTH_SHORT)
                        .show();

                // Both the row and its task are dropped before the refresh, so
                // notifyDataSetChanged rebinds the remaining rows at their shifted positions.
                mList.remove(bean);//跳出下载列表
                mDownloadTasks.remove(bean.getUrl());//跳出下载任务

                DownloadingAdapter.this.notifyDataSetChanged();

                //通知已完成
                mDowningInterface.onFinish();
            }

            @Override
            public void onProgress(float progress) {
                //下载进度回调中更新
                bean.setProgress(progress);//记录进度
                if (holder.downloadTask != boundTask) return;
                holder.pbDown.setProgress((int) (progress * 100));
                holder.tvSpeed.setText(String.format("%.2f", progress * 100) + "%");
            }

            @Override
            public void onPause() {
                //下载暂停
                if (holder.downloadTask == boundTask) holder.cbStartPause.setChecked(false);
                Toast.makeText(mContext, "暂停了!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                //下载中途取消
                if (holder.downloadTask == boundTask) {
                    holder.tvSpeed.setText("0%");
                    holder.pbDown.setProgress(0);
                }
                Toast.makeText(mContext, "下载已取消!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                //下载异常
                if (holder.downloadTask == boundTask) holder.cbStartPause.setChecked(false);
                // Once removed, the next bind of this row finds no task and adds a new one.
                mDownloadTasks.remove(bean.getUrl());//移除掉
            }

            @Override
            public void onSetLength(long length) {
                // Stored in the bean so a later rebind shows the real size instead of the
                // unknown-size text.
                bean.setLength(length);
                if (holder.downloadTask == boundTask) holder.tvTotal.setText(DownUtils.sizeFormatNum2String(length));
            }
        };

        // Every bind hands the task a listener made for the holder it is now bound to.
        holder.downloadTask.setListener(listener);//必须更新到任务中

        //加载时判断是否正在下载
        holder.cbStartPause.setChecked(holder.downloadTask.isDownloading());
        holder.cbStartPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In edit mode toggling does nothing; outside it, checking starts this URL's
                // download through the manager and unchecking pauses it.
                if (!mIsEdit) {
                    if (isChecked) {
                        if (holder.downloadTask == null) {
                            mDownloadManager.add(bean.getUrl(), bean.getFileName(), null);
                            mDownloadManager.download(bean.getUrl());
                            holder.downloadTask = mDownloadTasks.get(bean.getUrl());
                            holder.downloadTask.setListener(listener);
                        }
                        mDownloadManager.download(bean.getUrl());//开始下载
                    } else {
                        mDownloadManager.pause(bean.getUrl());
                    }
                }
            }
        });

        holder.cbDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Captures the bound position so the selection is stored under this row's key in
                // the caller's map.
                mDeleteSelect.put(position, isChecked);
            }
        });

        // Only user taps reach this listener; the programmatic setChecked calls made while binding
        // do not notify the caller.
        holder.cbDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDowningCheckInterface != null) {
                    mDowningCheckInterface.onCheck();
                }
            }
        });

        // Rows bound while edit mode is already on were never reached by isShowDelete, so a
        // running task is paused here and the box unchecked.
        if (mIsEdit && holder.downloadTask != null) {
            if (holder.downloadTask.isDownloading()) {
                holder.downloadTask.pause();
            }
            holder.cbStartPause.setChecked(false);
        }
    }


    public void isShowDelete(boolean isShow) {
        // Set before the loop, so the setChecked(false) calls below find edit mode on and the
        // start/pause listener ignores them; running tasks are paused directly through each
        // holder's task instead.
        this.mIsEdit = isShow;
        if (isShow) {
            for (ItemViewHolder itemViewHolder : allView) {
                itemViewHolder.cbDelete.setChecked(false);
                itemViewHolder.cbDelete.setVisibility(View.VISIBLE);

                itemViewHolder.cbStartPause.setChecked(false);
                itemViewHolder.cbStartPause.setClickable(!mIsEdit);
                itemViewHolder.cbStartPause.setEnabled(!mIsEdit);
                if (itemViewHolder.downloadTask != null && itemViewHolder.downloadTask.isDownloading()) {
                    itemViewHolder.downloadTask.pause();//暂停当前所在位置
                }
            }
        } else {
            // Leaving edit mode only re-enables the start/pause boxes; downloads paused when edit
            // mode began stay paused until the user checks them again.
            for (ItemViewHolder itemViewHolder : allView) {
                itemViewHolder.cbDelete.setVisibility(View.GONE);

                itemViewHolder.cbStartPause.setClickable(!mIsEdit);
                itemViewHolder.cbStartPause.setEnabled(!mIsEdit);
            }
        }
    }

    /**
     * Must be set before edit mode is turned on, because binding in edit mode reads this map for
     * the row's position.
     */
    public void setDeleteSelect(Map<Integer, Boolean> deleteSelect) {
         this.mDeleteSelect = deleteSelect;
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    public void setOnFinishListener(DowningInterface onItemClickListener) {
        this.mDowningInterface = onItemClickListener;
    }

    public void setOnItemCheckListener(DowningCheckInterface onItemCheckListener) {
        this.mDowningCheckInterface = onItemCheckListener;
    }

    public interface DowningCheckInterface {
        void onCheck();
    }

    public interface DowningInterface {
        void onFinish();
    }

    /**
     * Besides caching the row's views, it holds the task it is currently bound to, which each
     * listener compares with its own task before updating views.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbDelete;
        TextView tvTitle;
        CheckBox cbStartPause;
        TextView tvSpeed;
        TextView tvTotal;
        ProgressBar pbDown;

        DownloadTask downloadTask;

        public ItemViewHolder(View itemView) {
            super(itemView);
            cbDelete = (CheckBox) itemView.findViewById(R.id.item_downing_cb);
            tvTitle = (TextView) itemView.findViewById(R.id.item_downing_title_tv);
            cbStartPause = (CheckBox) itemView.findViewById(R.id.item_downing_start_pause_cb);
            tvSpeed = (TextView) itemView.findViewById(R.id.item_downing_speed_tv);
            tvTotal = (TextView) itemView.findViewById(R.id.item_downing_total_tv);
            pbDown = (ProgressBar) itemView.findViewById(R.id.item_downing_pb);
        }
    }
}

/*
 * Lists downloaded video files in a RecyclerView, each row showing the file name, its formatted
 * size and a thumbnail loaded asynchronously from a fixed folder on external storage. Tapping the
 * thumbnail opens the file with a video viewer if it exists on disk; otherwise the row's id goes
 * to the NoExistsInterface callback and a toast asks for a new download. In edit mode each row
 * shows a delete checkbox whose state lives in a caller-supplied map keyed by adapter position, so
 * setDeleteSelect must be called before edit mode is turned on. Every created holder is remembered
 * so that isShowDelete can reach rows already built.
 */
package com.solmerel.bicdroidschool.down.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solmerel.bicdroidschool.R;
import com.solmerel.bicdroidschool.down.bean.FileInfoBean;
import com.solmerel.bicdroidschool.down.utils.BitmapThumbLoader;
import com.solmerel.bicdroidschool.down.utils.DownUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 已下载
 *
 */
public class DownloadedAdapter extends RecyclerView.Adapter<DownloadedAdapter.ItemViewHolder> {
    /**
     * Read in onBindViewHolder, so rows bound after isShowDelete also show or hide their checkbox.
     */
    private boolean mIsEdit = false;
    private DownedCheckInterface mDownedCheckInterface;
    private NoExistsInterface mNoExistsInterface;
    List<FileInfoBean> mList;
    /**
     * Holds every holder this adapter has created and never drops any, so isShowDelete reaches
     * both attached and recycled rows.
     */
    private ArrayList<ItemViewHolder> allView;
    /**
     * Owned by the caller: read at bind time only in edit mode, and written by each row's checkbox
     * listener under the row's position.
     */
    private Map<Integer, Boolean> mDeleteSelect;
    private Context mContext;
    private String DEFAULT_FILE_DIR;
    private BitmapThumbLoader mVideoThumbLoader;

    public DownloadedAdapter(Context context, List<FileInfoBean> moduleList) {
        mContext = context;
        this.mList = moduleList;

        // Ends with a separator so a bean's file name can be appended directly to form the path
        // that is both thumbnailed and played.
        DEFAULT_FILE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "DownLoad_ZhengDa" + File.separator;
        if (allView == null) {
            allView = new ArrayList<>();
        }
        if (mVideoThumbLoader == null) {
            mVideoThumbLoader = new BitmapThumbLoader(context);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_downloaded, parent, false);
        ItemViewHolder itemViewHolder = new ItemViewHolder(view);
        // Recorded so that isShowDelete can change the checkbox on rows already on screen without
        // a rebind.
        allView.add(itemViewHolder);
        return itemViewHolder;
    }

    /**
     * Entering edit mode unchecks the box on every known holder but leaves the selection map
     * untouched; rows bound later take their state from the map instead.
     */
    public void isShowDelete(boolean isShow) {
        this.mIsEdit = isShow;
        if (isShow) {
            for (ItemViewHolder itemViewHolder : allView) {
                itemViewHolder.cbDelete.setChecked(false);
                itemViewHolder.cbDelete.setVisibility(View.VISIBLE);
            }
        } else {
            for (ItemViewHolder itemViewHolder : allView) {
                itemViewHolder.cbDelete.setVisibility(View.GONE);
            }
        }
    }

    public void setDeleteSelect(Map<Integer, Boolean> deleteSelect) {
         this.mDeleteSelect = deleteSelect;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        final FileInfoBean bean = mList.get(position);
        holder.tvTitle.setText(bean.getFileName());
        holder.tvTotal.setText(DownUtils.sizeFormatNum2String(bean.getLength()));

        final String path = DEFAULT_FILE_DIR + bean.getFileName();
        // The view is tagged with the path it now belongs to before the asynchronous thumbnail
        // load for that path is started.
        holder.ivDowned.setTag(path);
        mVideoThumbLoader.showThumbByAsyncTack(path, holder.ivDowned);
        holder.ivDowned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开始本地播放
                File videoFile = new File(DEFAULT_FILE_DIR + bean.getFileName());
                if (videoFile.exists()) {
                    Uri uri = Uri.fromFile(videoFile);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setDataAndType(uri, "video/*");
                    mContext.startActivity(intent);
                } else {
                    if (mNoExistsInterface != null) {
                        // When the bean has no id yet, setId() is called first so the callback is
                        // given an id rather than an empty string.
                        if (TextUtils.isEmpty(bean.getId())) {
                            bean.setId();//生成id
                        }
                        mNoExistsInterface.onDelete(bean.getId());//文件不存在,通知删除
                    }
                    Toast.makeText(mContext, "视频文件已不存在,请重新下载!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The old listener still holds the position this holder was bound to before; it is
        // dropped so that setChecked below writes into no other row's selection.
        holder.cbDelete.setOnCheckedChangeListener(null);
        // Outside edit mode the box is only hidden; its checked state is left as it was.
        if (mIsEdit) {
            holder.cbDelete.setChecked(mDeleteSelect.get(position));
            holder.cbDelete.setVisibility(View.VISIBLE);
        } else {
            holder.cbDelete.setVisibility(View.GONE);
        }

        // Captures the position this holder is bound to, so a tick is stored under that row's key
        // in the selection map.
        holder.cbDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDeleteSelect.put(position, isChecked);
            }
        });

        // A click listener is used for the notification because it fires only on user taps, not on
        // the programmatic setChecked calls made while binding or in isShowDelete.
        holder.cbDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDownedCheckInterface != null) {
                    mDownedCheckInterface.onCheck();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    public void setNoExistsInterface(NoExistsInterface noExistsInterface) {
        this.mNoExistsInterface = noExistsInterface;
    }

    public void setOnItemCheckListener(DownedCheckInterface onItemCheckListener) {
        this.mDownedCheckInterface = onItemCheckListener;
    }

    public interface DownedCheckInterface {
        void onCheck();
    }

    public interface NoExistsInterface {
        void onDelete(String id);
    }

    /**
     * Caches the row's four views once, so binding does no view lookups.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbDelete;
        ImageView ivDowned;
        TextView tvTitle;
        TextView tvTotal;

        public ItemViewHolder(View itemView) {
            super(itemView);
            cbDelete = (CheckBox) itemView.findViewById(R.id.item_downed_cb);
            ivDowned = (ImageView) itemView.findViewById(R.id.item_downed_iv);
            tvTitle = (TextView) itemView.findViewById(R.id.item_downed_title_tv);
            tvTotal = (TextView) itemView.findViewById(R.id.item_downed_total_tv);
        }
    }
}

/*
 * Bridges a WebView page and the app's video download system. The page calls the
 * @JavascriptInterface methods with JSON of the form {"data":[...]}, and resolveJson turns each
 * entry into a FileInfoBean, keeping only entries whose file names resolve inside
 * DEFAULT_FILE_DIR. Download requests either start DownService directly or, on a mobile
 * connection, go through a dialog that can instead queue them in the database via callDb and
 * isInDb. Status checks reconcile files on disk with FileInfoDBManager records. Results go back to
 * the page through downloadFinish and callJS as calls to updateDownload, downLoadFinished or
 * noVideo.
 */
package com.solmerel.bicdroidschool.down.downinterface;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.solmerel.bicdroidschool.down.SendDownReceiver;
import com.solmerel.bicdroidschool.down.activity.DownActivity;
import com.solmerel.bicdroidschool.down.bean.FileInfoBean;
import com.solmerel.bicdroidschool.down.bean.FileInfoDBManager;
import com.solmerel.bicdroidschool.down.services.DownService;
import com.solmerel.bicdroidschool.down.utils.DownUtils;
import com.solmerel.bicdroidschool.down.utils.PermissionUtil;
import com.solmerel.bicdroidschool.mvp.view.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.MD5;

public class AndroidDownInterface {

    private MainActivity mActivity;
    /**
     * Beans from the latest downVideo call; the same list is reused and cleared on each call, and
     * the dialog buttons read it only when clicked, so they act on whatever downVideo stored last.
     */
    private ArrayList<FileInfoBean> fileBeans;
    private FileInfoDBManager dbManager;
    private SendDownReceiver sendDownReceiver;
    /**
     * Absolute folder on external storage, ending in a separator, so a file path is built by plain
     * concatenation with a file name.
     */
    private String DEFAULT_FILE_DIR;

    public AndroidDownInterface(MainActivity mActivity) {

        this.mActivity = mActivity;

        // dbManager is always null here, so the singleton is always fetched and its finish
        // listener replaced by this instance's.
        if (dbManager == null) {
            dbManager = FileInfoDBManager.getInstance();
            dbManager.setFinishListener(new DownFinishListener() {
                @Override
                public void finish(String data) {
                    // The listener receives a download URL; the record is looked up by the MD5 of
                    // the trimmed URL, the same key callDb builds, and sent to the page as a
                    // one-element data array.
                    FileInfoBean finishBean = dbManager.queryBeanById(MD5.md5(data.trim()));
                    if (finishBean != null) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("{\"data\":[");
                        sb.append(finishBean.toJson());
                        sb.append("]}");
                        callJS("downLoadFinished", sb.toString());
                    }
                }
            });
        }

        sendDownReceiver = mActivity.getReceiver();
        // Ids reported by the receiver when downloads start are resolved to records and pushed to
        // the page as updateDownload.
        sendDownReceiver.setListener(new DownStartListener() {
            @Override
            public void start(List<String> data) {
                downloadFinish(dbManager.queryListByIds(data));
            }
        });
        DEFAULT_FILE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DownLoad_ZhengDa" + File.separator;

    }

    /**
     * 前端下载视频接口
     *
     * @param videoJsonStr
     */
    @JavascriptInterface
    public void downVideo(String videoJsonStr) {
        // Order of checks: storage permission request, free space, JSON parsing, write permission,
        // then network type decides between the confirmation dialog and starting the service at
        // once.
        PermissionUtil.checkStorage(mActivity);
        if (DownUtils.readSDCard() < 1) {
            Toast.makeText(mActivity, "您的外部储存空间不足,请清理空间后下载!", Toast.LENGTH_SHORT).show();
        } else {
            if (fileBeans == null) {
                fileBeans = new ArrayList<>();
            } else {
                fileBeans.clear();
            }
            fileBeans.addAll(resolveJson(videoJsonStr));
            if (fileBeans.size() > 0) {
                if (PermissionUtil.checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (DownUtils.isMobileConnected(mActivity)) {
                        createDialog();
                    } else {
                        callService();
                    }
                } else {
                    Toast.makeText(mActivity, "下载需要开启读写文件权限", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Asks before downloading on a mobile connection: the negative button only queues the beans in
     * the database, the positive button starts the service, and the neutral button does nothing.
     * Styling is applied after show(), because the message view and buttons are looked up on the
     * shown dialog.
     */
    private void createDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle("提示")
                .setMessage("当前为非WiFi网络,是否继续下载?")
                .setNegativeButton("放入下载列表", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callDb();
                    }
                }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton("直接下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callService();
                    }
                }).create();
        dialog.show();
        TextView tvMsg = (TextView) dialog.findViewById(android.R.id.message);
        tvMsg.setTextSize(16);
        tvMsg.setTextColor(Color.parseColor("#4E4E4E"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(12);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor("#8C8C8C"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(16);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#5697EA"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(16);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#5697EA"));
        dialog.setCancelable(false);

        // The title view is reached by reflection through the private mAlert controller; if either
        // field is missing, the exception is printed and the title keeps its default style.
        try {
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(dialog);
            Field mTitle = mAlertController.getClass().getDeclaredField("mTitleView");
            mTitle.setAccessible(true);
            TextView mTitleView = (TextView) mTitle.get(mAlertController);
            if (null != mTitleView) {
                mTitleView.setTextSize(16);
                mTitleView.setTextColor(Color.parseColor("#000000"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole fileBeans list travels to DownService as an extra under the action ACTION_START.
     */
    private void callService() {
        Intent intent = new Intent(mActivity, DownService.class);
        intent.setAction("ACTION_START");
        intent.putExtra("DOWN_LIST_DATA", fileBeans);
        mActivity.startService(intent);
    }

    /**
     * Registers each bean through isInDb, then reports the stored records for the MD5 of each
     * trimmed URL back to the page.
     */
    private void callDb() {
        if (dbManager == null) {
            dbManager = FileInfoDBManager.getInstance();
        }
        for (FileInfoBean fileBean : fileBeans) {
            isInDb(fileBean);
        }
        List<String> list = new ArrayList<>();
        for (FileInfoBean fileBean : fileBeans) {
            list.add(MD5.md5(fileBean.getUrl().trim()));
        }
        downloadFinish(dbManager.queryListByIds(list));
    }

    /**
     * 判断DB文件是否已经下载
     *
     * @param bean
     * @return
     */
    private int isInDb(final FileInfoBean bean) {
        // Example: with no record and no file, the bean is saved and -1 is returned; with no
        // record but the file present, it is saved with progress 1 and 1 is returned.
        int result = 1;        //0:数据库存在   1:下载完毕  -1:没有下载
        FileInfoBean resultBean = dbManager.queryBeanById(bean.getId());
        //若数据库没有则可以下载 (可能以前下载过，后来又删掉了或者还没下载)
        if (resultBean == null) {
            File existFile = new File(DEFAULT_FILE_DIR + bean.getFileName());
            if (!existFile.exists()) {
                dbManager.saveOrUpdate(bean);
                result = -1;
            } else {
                bean.setProgress(1f);
                dbManager.saveOrUpdate(bean);     //更新数据库
            }
        } else if (resultBean.getProgress() == 1) {   //表示下载完毕
            File existFile = new File(DEFAULT_FILE_DIR + resultBean.getFileName());
            if (!existFile.exists()) {     //先判断是否在文件夹里面还存在，若存在则不能下载，若不存在则删除在下载一次
                List<String> list = new ArrayList<>();
                list.add(resultBean.getId());
                dbManager.deleteById(list);
                result = isInDb(bean);
            } else {
                Toast.makeText(mActivity, "该视频 " + bean.getFileName() + " 已经下载过了,请在我的缓存中查看", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mActivity, "该视频 " + bean.getFileName() + " 已在下载列表中!", Toast.LENGTH_SHORT).show();
            result = 0;
        }
        return result;
    }

    @JavascriptInterface
    public void rememberUser(String userJsonStr) {
    }

    /***
     *打开本地观看视频
     *
     * @param localJsonStr
     */
    @JavascriptInterface
    public void openLocalVideo(String localJsonStr) {
        // Only the first parsed entry is used; any other entries are ignored.
        List<FileInfoBean> localBeanList = new ArrayList<>();
        localBeanList.addAll(resolveJson(localJsonStr));
        String path;
        if (localBeanList.size() > 0) {
            path = DEFAULT_FILE_DIR + localBeanList.get(0).getFileName();
            File videoFile = new File(path);
            FileInfoBean resultBean = dbManager.queryBeanById(localBeanList.get(0).getId());
            if (videoFile.exists()) {
                // A file found on disk but not marked finished in the database is recorded as
                // complete with its real length, and the page is told before the player opens.
                if (resultBean == null || resultBean.getProgress() != 1f) {
                    localBeanList.get(0).setProgress(1f);
                    localBeanList.get(0).setLength(videoFile.length());
                    dbManager.saveOrUpdate(localBeanList.get(0));
                    downloadFinish(localBeanList);
                }
                Uri uri = Uri.fromFile(videoFile);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(uri, "video/*");
                mActivity.startActivity(intent);
            } else {
                // A record with no file behind it is deleted so the page no longer shows it as
                // cached.
                if (resultBean != null) {
                    Toast.makeText(mActivity, "本地文件已不存在,请重新下载!", Toast.LENGTH_SHORT).show();
                    List<String> list = new ArrayList<>();
                    list.add(resultBean.getId());
                    dbManager.deleteById(list);
                }
                callJS("noVideo");
            }
        } else {
            callJS("noVideo");
        }
    }

    /**
     * 解析JSON字符串建立对象
     *
     * @param jsonStr
     * @return
     */
    private synchronized List<FileInfoBean> resolveJson(String jsonStr) {
        List<FileInfoBean> list = new ArrayList<>();
        JSONArray jsonArray;
        JSONObject jsonObject;
        try {
            // A missing data array makes jsonArray null, and the loop below then throws a
            // NullPointerException, which the JSONException handler does not catch.
            jsonObject = new JSONObject(jsonStr);
            jsonArray = jsonObject.optJSONArray("data");
            if (list == null) {
                list = new ArrayList<>();
            } else {
                list.clear();
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                String title = json.optString("title");
                String lesson = json.optString("lesson");
                String urlP = json.optString("urlP");
                String urlH = json.optString("urlH");
                int chapterIndex = json.optInt("chapterIndex");
                FileInfoBean bean = new FileInfoBean();
                bean.setTitle(title);
                bean.setLesson(lesson);
                bean.setUrlP(urlP);
                bean.setUrlH(urlH);
                bean.setChapterIndex(chapterIndex);
                // With neither title nor lesson, no file name is set here. If both URLs are
                // present, parsing stops and only the beans parsed so far are returned.
                if ("".equals(title) && "".equals(lesson)) {
                    if ("".equals(urlP)) {
                        bean.setUrl(urlH);
                    } else if ("".equals(urlH)) {
                        bean.setUrl(urlP);
                    } else {
                        Toast.makeText(mActivity, "下载出错!无法解析下载地址!", Toast.LENGTH_SHORT).show();
                        return list;
                    }
                } else if (!"".equals(title) && !"".equals(lesson)) {
                    // Example: title "A " and lesson " B" give the file name "A - B".
                    bean.setFileName(title.trim() + " - " + lesson.trim());
                } else if ("".equals(lesson)) {
                    bean.setFileName(title.trim());
                } else if ("".equals(title)) {
                    bean.setFileName(lesson.trim());
                }
                // urlH takes precedence whenever it is present; a bean with neither URL ends
                // parsing early with the beans collected so far.
                if ("".equals(urlP) || "".equals(urlH)) {
                    if (!"".equals(urlH)) {
                        bean.setUrl(urlH);
                    } else if (!"".equals(urlP)) {
                        bean.setUrl(urlP);
                    } else {
                        Toast.makeText(mActivity, "下载出错!无法解析下载地址!", Toast.LENGTH_SHORT).show();
                        return list;
                    }
                } else {
                    bean.setUrl(urlH);
                }
                // Id and file name must be set before the containment check, which tests the name
                // that setRealFileName leaves in place.
                bean.setId();
                bean.setRealFileName();
                // Entries whose name leaves the download folder once resolved are skipped silently
                // rather than ending the parse.
                if (!isInsideDownDir(bean.getFileName())) {
                    continue;
                }
                list.add(bean);
            }

        } catch (JSONException e) {
            Toast.makeText(mActivity, "传入数据有误,请联系管理员!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first; a target must lie
     * strictly below the base, and the base folder itself does not count. An IOException counts as
     * outside.
     */
    private boolean isInsideDownDir(String fileName) {
        try {
            String base = new File(DEFAULT_FILE_DIR).getCanonicalPath();
            String target = new File(DEFAULT_FILE_DIR + fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 打开缓存页面
     */
    @JavascriptInterface
    public void openCacheActivity() {
        Intent openDown = new Intent(mActivity, DownActivity.class);
        mActivity.startActivity(openDown);
    }

    /**
     * 检查该课程的下载状态
     *
     * @param checkJson
     */
    @JavascriptInterface
    public synchronized void checkDownload(String checkJson) {
        // First records files already on disk as finished, then reports the database state for
        // every parsed id to the page.
        List<FileInfoBean> list = new ArrayList<>();
        list.addAll(resolveJson(checkJson));
        for (FileInfoBean fileInfoBean : list) {
            checkVideoIsExit(fileInfoBean);
        }
        List<String> ids = new ArrayList<>();
        if (list.size() > 0) {
            for (FileInfoBean fileInfoBean : list) {
                ids.add(fileInfoBean.getId());
            }
        }
        downloadFinish(dbManager.queryListByIds(ids));
    }

    /**
     * 检查视频文件是否存在  存在且数据库未记录下载完毕则更新数据库
     *
     * @param bean
     */
    private void checkVideoIsExit(FileInfoBean bean) {
        // Only adds or updates records; a record whose file is missing is left untouched here.
        File existFile = new File(DEFAULT_FILE_DIR + bean.getFileName());
        if (existFile.exists()) {
            FileInfoBean resultBean = dbManager.queryBeanById(bean.getId());
            if (resultBean == null || resultBean.getProgress() != 1f) {
                bean.setProgress(1f);
                bean.setLength(existFile.length());
                dbManager.saveOrUpdate(bean);     //更新数据库
            }
        }
    }

    /**
     * 下载完成的回调
     */
    private void downloadFinish(List<FileInfoBean> fileBeanList) {
        // Builds {"data":[...], "chapterIndex":n}; nothing is sent for a null or empty list.
        if (fileBeanList != null && fileBeanList.size() > 0) {
            StringBuffer strbuff = new StringBuffer();
            strbuff.append("{\"data\":[");
            int strChapterIndex = -1;
            for (int i = 0; i < fileBeanList.size(); i++) {
                strbuff.append(fileBeanList.get(i).toJson());
                if (i != (fileBeanList.size() - 1)) {
                    strbuff.append(",");
                } else {
                    // Reached only on the last element, and it takes the first bean's
                    // chapterIndex. Example: three beans with chapter indexes 2, 3 and 5 give
                    // "chapterIndex":2.
                    strChapterIndex = fileBeanList.get(0).getChapterIndex();
                }
            }
            strbuff.append("], \"chapterIndex\":");
            strbuff.append(strChapterIndex);
            strbuff.append("}");

            callJS("updateDownload", strbuff.toString());
        }
    }


    /**
     * 执行js方法
     *
     * @param function
     * @param values
     */
    private void callJS(String function, final String... values) {
        // Values are joined raw with commas, so each must already be a JavaScript literal such as
        // a JSON object. Example: callJS("noVideo") yields "javascript:noVideo()".
        final StringBuffer sb = new StringBuffer();
        sb.append("javascript:");
        sb.append(function);
        sb.append("(");
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i]);
            if (i != values.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");

        // Below API 18 the script runs through loadUrl on the calling thread; otherwise it is
        // posted to the UI thread and run with evaluateJavascript, discarding the result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WebView mWebView = mActivity.getMAgentWeb().getWebCreator().get();
            mWebView.loadUrl(sb.toString());
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView mWebView = mActivity.getMAgentWeb().getWebCreator().get();
                    mWebView.evaluateJavascript(sb.toString(), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            });
        }
    }
}

/*
 * Wraps the xUtils database that stores FileInfoBean rows and gives out one shared instance
 * through getInstance. The first call opens "daoConfig.db" at version 2 with write-ahead logging
 * and keeps the DbManager in a static field that every query and update uses. Lookups rebuild
 * beans, partial updates find a row by its id through a bound parameter, and the list methods
 * split stored rows into unfinished and finished by their progress value. It also passes a
 * download's completion to one DownFinishListener, which DownloadTask triggers through callFinish.
 */
package com.solmerel.bicdroidschool.down.bean;

import com.solmerel.bicdroidschool.down.down.DownloadManager;
import com.solmerel.bicdroidschool.down.downinterface.DownFinishListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.db.table.DbModel;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;
import org.xutils.x;

public class FileInfoDBManager implements Serializable {
    /**
     * Created once under the lock in getInstance. It is volatile so that the unlocked first check
     * sees a fully built instance.
     */
    private static volatile FileInfoDBManager mFileInfoDBManager;
    private static volatile DbManager db;

    private FileInfoDBManager() {

    }

    public static FileInfoDBManager getInstance() {

        if (mFileInfoDBManager == null) {
            // Locks on the DownloadManager class object, so any code that synchronizes on that
            // class waits for the first getInstance call.
            synchronized (DownloadManager.class) {
                if (mFileInfoDBManager == null) {
                    DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                            .setDbName("daoConfig.db")
                            .setDbVersion(2)
                            .setAllowTransaction(true)
                            .setTableCreateListener(new DbManager.TableCreateListener() {
                                @Override
                                public void onTableCreated(DbManager dbManager, TableEntity<?> tableEntity) {

                                }
                            })
                            .setDbOpenListener(new DbManager.DbOpenListener() {
                                @Override
                                public void onDbOpened(DbManager db) {
                                    // Runs each time the database opens, so readers can proceed
                                    // while a write is in progress.
                                    db.getDatabase().enableWriteAheadLogging();
                                }
                            })
                            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                                @Override
                                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

                                }
                            });
                    try {
                        db = x.getDb(daoConfig);
                    } catch (DbException e) { // declared by xUtils 3.8; a database that cannot open is fatal
                        throw new IllegalStateException(e);
                    }
                    // Published only once db is set, so no other thread sees it without one.
                    mFileInfoDBManager = new FileInfoDBManager();
                }
            }
        }
        return mFileInfoDBManager;
    }

    public FileInfoBean queryBeanById(String id) {
        // Returns null both when no row has this id and when the query throws; the exception is
        // only printed.
        FileInfoBean fileInfoBean = null;
        try {
            fileInfoBean = db.findById(FileInfoBean.class, id);

        } catch (DbException e) {
            e.printStackTrace();
        }
        return fileInfoBean;
    }

    public List<FileInfoBean> queryListByIds(List<String> ids) {
        List<FileInfoBean> lists = new ArrayList<>();
        FileInfoBean fileInfoBean;
        try {
            StringBuffer sb = new StringBuffer();
            SqlInfo sqlInfo = new SqlInfo();
            // Builds one placeholder per id and binds the values in order: for ["a","b","c"] the
            // SQL ends with IN (?,?,?).
            for (int i = 0; i < ids.size(); i++) {
                sb.append("?");
                sqlInfo.addBindArg(new KeyValue("id", ids.get(i)));
                if (i != ids.size() - 1) {
                    sb.append(",");
                }

            }
            sqlInfo.setSql("SELECT * FROM FileInfoBean WHERE id IN (" + sb.toString() + ")");
            List<DbModel> dbModels = db.findDbModelAll(sqlInfo);
            if (dbModels != null && dbModels.size() > 0) {
                for (DbModel dbModel : dbModels) {
                    // Each row is copied column by column into a new bean. The id is left unset,
                    // so getId on these beans returns "" unless setId is called.
                    fileInfoBean = new FileInfoBean();
                    String url = dbModel.getString("url");
                    String fileName = dbModel.getString("fileName");
                    long length = dbModel.getLong("length", 0);
                    float progress = dbModel.getFloat("progress", 0f);
                    boolean finished = dbModel.getBoolean("finished");

                    String title = dbModel.getString("title");
                    String lesson = dbModel.getString("lesson");
                    String urlH = dbModel.getString("urlH");
                    String urlP = dbModel.getString("urlP");
                    int chapterIndex = dbModel.getInt("chapterIndex", 0);

                    fileInfoBean.setUrl(url);
                    fileInfoBean.setFileName(fileName);
                    fileInfoBean.setLength(length);
                    fileInfoBean.setProgress(progress);
                    fileInfoBean.setFinished(finished);
                    fileInfoBean.setTitle(title);
                    fileInfoBean.setLesson(lesson);
                    fileInfoBean.setUrlH(urlH);
                    fileInfoBean.setUrlP(urlP);
                    fileInfoBean.setChapterIndex(chapterIndex);

                    lists.add(fileInfoBean);
                }
            }


        } catch (DbException e) {
            e.printStackTrace();
        }
        // Returns an empty list when nothing matches or the query fails, never null.
        return lists;
    }

    public boolean saveOrUpdate(FileInfoBean fileInfoBean) {
        boolean flag;
        try {
            // Writes the whole bean keyed by its id. If the write fails, the exception is printed
            // and false is returned.
            db.saveOrUpdate(fileInfoBean);
            flag = true;
        } catch (DbException e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    public boolean updateTotalLength(String id, long length) {
        boolean flag;
        try {
            // The length is spliced into the SQL text as a quoted literal while id is bound.
            // DownloadTask passes the MD5 of the url, which is the id setId stores for a url
            // without surrounding spaces.
            SqlInfo sqlInfo = new SqlInfo("UPDATE FileInfoBean SET length ='" + length + "' WHERE id = ?");
            sqlInfo.addBindArg(new KeyValue("id", id));
            db.execNonQuery(sqlInfo);
            flag = true;
        } catch (DbException e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    public boolean updateFinish(String id, boolean isFinish) {
        boolean flag;
        try {
            // Written as 1 or 0, the form in which xUtils stores and reads a boolean column.
            SqlInfo sqlInfo = new SqlInfo("UPDATE FileInfoBean SET finished = ? WHERE id = ?");
            sqlInfo.addBindArg(new KeyValue("finished", isFinish ? 1 : 0));
            sqlInfo.addBindArg(new KeyValue("id", id));
            db.execNonQuery(sqlInfo);
            flag = true;
        } catch (DbException e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    public boolean updateProgress(String id, float progress) {
        boolean flag;
        try {
            // DownloadTask calls this on each reported rise of more than 0.001, on pause and on
            // error, and with 1.0f on finish. The float's text form is spliced into the SQL.
            SqlInfo sqlInfo = new SqlInfo("UPDATE FileInfoBean SET progress ='" + progress + "' WHERE id = ?");
            sqlInfo.addBindArg(new KeyValue("id", id));
            db.execNonQuery(sqlInfo);
            flag = true;
        } catch (DbException e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    public boolean deleteById(List<String> ids) {
        boolean flag;
        StringBuffer sbIds = new StringBuffer();
        SqlInfo sqlInfo = new SqlInfo();
        // Placeholders are built the same way as in queryListByIds. Success returns true even when
        // none of the ids had a row.
        for (int i = 0; i < ids.size(); i++) {
            sbIds.append("?");
            sqlInfo.addBindArg(new KeyValue("id", ids.get(i)));

            if (i != ids.size() - 1) {
                sbIds.append(",");
            }
        }
        sqlInfo.setSql("DELETE FROM FileInfoBean WHERE id in (" + sbIds.toString() + ")");
        try {
            db.execNonQuery(sqlInfo);
            flag = true;
        } catch (DbException e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }


    public List<FileInfoBean> getDownList() {
        List<FileInfoBean> result = null;
        try {
            // Returns whatever xUtils finds, or null when the query throws, which is why both
            // filters below check for null.
            result = db.findAll(FileInfoBean.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<FileInfoBean> getDowningList() {
        List<FileInfoBean> result = getDownList();
        List<FileInfoBean> resultIng = new ArrayList<>();
        if (result != null) {
            for (FileInfoBean bean : result) {
                // Keeps rows whose progress is not exactly 1 and whose id is not "0": a row at
                // 0.9995 stays here until 1.0f is stored.
                if (bean.getProgress() != 1 && !"0".equals(bean.getId())) {
                    resultIng.add(bean);
                }
            }
        }
        return resultIng;
    }


    public List<FileInfoBean> getDownedList() {
        List<FileInfoBean> result = getDownList();
        List<FileInfoBean> resultEd = new ArrayList<>();
        if (result != null) {
            for (FileInfoBean bean : result) {
                // Complements getDowningList: exact equality with 1 selects rows whose stored
                // progress reached 1, again leaving out id "0".
                if (bean.getProgress() == 1 && !"0".equals(bean.getId())) {
                    resultEd.add(bean);
                }
            }
        }
        return resultEd;
    }

    /**
     * Only one listener is held. Each setFinishListener call replaces the previous one, and
     * setting null turns callFinish into a no-op.
     */
    private DownFinishListener mListener;

    public void setFinishListener(DownFinishListener listener) {
        this.mListener = listener;
    }

    public void callFinish(String url) {
        // DownloadTask calls this with the url once all ranges of a download have finished.
        if (mListener != null) mListener.finish(url);
    }
}

/*
 * Holds one downloadable file as a row of the xUtils table FileInfoBean: its url, name, total
 * length, progress, finished flag and lesson metadata. The database does not generate the primary
 * key; setId fills it with the MD5 of the trimmed url, so each url maps to one row. Most getters
 * replace a null field with "" (getUrl with ".null"), so equals, hashCode and toJson never see
 * null strings. toJson builds a JSON object by hand and escapes the text fields through escape.
 */
package com.solmerel.bicdroidschool.down.bean;

import java.io.Serializable;

import org.xutils.common.util.MD5;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "FileInfoBean")
public class FileInfoBean implements Serializable {
    /**
     * Set only through setId or the full constructor. Until then getId returns "", and rows
     * rebuilt by FileInfoDBManager.queryListByIds never set it.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private String id;

    /**
     * 下载文件的URL
     */
    @Column(name = "url")
    private String url;
    /**
     * 下载文件的文件名称
     */
    @Column(name = "fileName")
    private String fileName;

    /**
     * 下载文件的文件总大小
     */
    @Column(name = "length")
    private long length;

    /**
     * 是否下载完成
     */
    @Column(name = "finished")
    private boolean finished;

    /**
     * Fraction of the file downloaded. DownloadTask stores 1.0f in this column on completion, and
     * FileInfoDBManager separates finished from unfinished rows on exactly that value.
     */
    @Column(name = "progress")
    private float progress;

    @Column(name = "title")
    private String title;

    @Column(name = "lesson")
    private String lesson;

    @Column(name = "urlH")
    private String urlH;

    @Column(name = "urlP")
    private String urlP;

    @Column(name = "chapterIndex")
    private int chapterIndex;

    public FileInfoBean() {
    }

    /**
     * The long progress is widened into the float field, and id is stored as given rather than
     * derived from url.
     */
    public FileInfoBean(String id, String url, String fileName, long length, long progress, boolean finished) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.length = length;
        this.progress = progress;
        this.finished = finished;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public void setId() {
        this.id = MD5.md5(getUrl().trim());
    }

    public String getUrl() {
        return url == null ? ".null" : url;

    }

    public void setUrl(String url) {
        this.url = url == null ? "" : url;
    }

    public String getFileName() {
        return fileName == null ? "" : fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName == null ? "" : fileName;
    }

    /**
     * Appends the extension of the url's last path segment, e.g. "a/b/v.mp4" adds ".mp4" and
     * "a/b/v" adds nothing; calling it twice appends the extension twice.
     */
    public void setRealFileName() {
        int dot = getUrl().lastIndexOf(".");
        if (dot > getUrl().lastIndexOf("/")) this.fileName += getUrl().substring(dot);
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }


    public String getLesson() {
        return lesson == null ? "" : lesson;
    }

    public void setLesson(String lesson) {
        this.lesson = lesson == null ? "" : lesson;
    }


    public String getUrlH() {
        return urlH == null ? "" : urlH;
    }

    public void setUrlH(String urlH) {
        this.urlH = urlH == null ? "" : urlH;
    }

    public String getUrlP() {
        return urlP == null ? "" : urlP;
    }

    public void setUrlP(String urlP) {
        this.urlP = urlP == null ? "" : urlP;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileInfoBean)) return false;

        FileInfoBean fileInfoBean = (FileInfoBean) o;

        // Two beans are equal when url and file name match; id, progress and the other fields are
        // ignored. The getters never return null, so each test reduces to a plain equals.
        if (getUrl() != null ? !getUrl().equals(fileInfoBean.getUrl()) : fileInfoBean.getUrl() != null)
            return false;
        return getFileName() != null ? getFileName().equals(fileInfoBean.getFileName()) : fileInfoBean.getFileName() == null;

    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal beans hash alike and can be used as
        // HashSet or HashMap keys.
        int result = getUrl() != null ? getUrl().hashCode() : 0;
        result = 31 * result + (getFileName() != null ? getFileName().hashCode() : 0);
        return result;
    }

    /**
     * Quotes and backslashes in the values are escaped; chapterIndex alone is written as a number,
     * all other values as strings.
     */
    public String toJson() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");

        sb.append("\"url\":");
        sb.append("\"");
        sb.append(escape(getUrl()));
        sb.append("\"");

        sb.append(", ");

        sb.append("\"fileName\":");
        sb.append("\"");
        sb.append(escape(getFileName()));
        sb.append("\"");

        sb.append(", ");

        sb.append("\"length\":");
        sb.append("\"");
        sb.append(getLength());
        sb.append("\"");

        sb.append(", ");

        sb.append("\"chapterIndex\":");

        sb.append(getChapterIndex());

        sb.append(", ");

        sb.append("\"progress\":");
        sb.append("\"");
        sb.append(getProgress());
        sb.append("\"");

        sb.append(", ");

        sb.append("\"finished\":");
        sb.append("\"");
        sb.append(isFinished());
        sb.append("\"");

        sb.append(", ");
        sb.append("\"title\":");
        sb.append("\"");
        sb.append(escape(getTitle()));
        sb.append("\"");


        sb.append(", ");
        sb.append("\"lesson\":");
        sb.append("\"");
        sb.append(escape(getLesson()));
        sb.append("\"");

        sb.append(", ");
        sb.append("\"urlH\":");
        sb.append("\"");
        sb.append(escape(getUrlH()));
        sb.append("\"");

        sb.append(", ");
        sb.append("\"urlP\":");
        sb.append("\"");
        sb.append(escape(getUrlP()));
        sb.append("\"");

        sb.append("}");

        return sb.toString();
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again: a"b\c becomes a\"b\\c.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

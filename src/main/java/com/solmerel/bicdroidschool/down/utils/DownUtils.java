/*
 * Static helpers for downloads: converting byte counts to and from size strings with an "M" or
 * "KB" suffix, taking a video frame as a thumbnail, reading free external storage, detecting a
 * mobile data connection, and comparing two lists regardless of order. The two size methods invert
 * each other only to two decimal places.
 */
package com.solmerel.bicdroidschool.down.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class DownUtils {
    /**
     * Kept as a double so the divisions below are floating-point.
     */
    public static double bytesPerMB = 1024 * 1024;

    public static String sizeFormatNum2String(long filesize) {
        // The comparison is strict, so exactly 1,048,576 bytes formats as "1024.00KB". By
        // contrast, 1,572,864 gives "1.50M" and 512 gives "0.50KB".
        if (filesize > bytesPerMB) {
            // Locale.US keeps the decimal point that sizeFormatString2Num parses.
            return String.format(Locale.US, "%.2f", filesize / bytesPerMB) + "M";
        } else {
            return String.format(Locale.US, "%.2f", filesize / 1024.00) + "KB";
        }
    }

    /**
     * Parses strings from sizeFormatNum2String: "1.50M" gives 1572864 and "0.50KB" gives 512. Null
     * or any other suffix yields 0, and the product is truncated to whole bytes.
     */
    public static long sizeFormatString2Num(String fileSize) {
        long result = 0;
        if (fileSize != null) {
            if (fileSize.endsWith("KB")) {
                double resultDouble = Double.parseDouble(fileSize.substring(0, fileSize.length() - 2));
                result = (long) (resultDouble * 1024);
            } else if (fileSize.endsWith("M")) {
                double resultDouble = Double.parseDouble(fileSize.substring(0, fileSize.length() - 1));
                result = (long) (resultDouble * bytesPerMB);
            }
        }
        return result;
    }

    /**
     * Returns a frame of the video at the given path, or null when the source cannot be read. The
     * retriever is released in every case.
     */
    public static Bitmap getVideoThumbnail(String videoPath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) { // release() declares IOException from API 29
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static long readSDCard() {
        String state = Environment.getExternalStorageState();
        Long size = 0L;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            // Free space in whole gigabytes, truncated. For example, 1,000,000 available blocks of
            // 4096 bytes are 4,096,000,000 bytes, which gives 3. When storage is not mounted the
            // result stays 0.
            size = availCount * blockSize / 1024 / 1024/ 1024;
            Log.e("readSDCard", "block大小:" + blockSize + ",block数目:" + blockCount + ",总大小:" + blockSize * blockCount / 1024 + "KB");
            Log.e("readSDCard", "可用的block数目：:" + availCount + ",剩余空间:" + availCount * blockSize / 1024 / 1024 / 1024 + "G");
        }
        return size;
    }
    /**
    * @Method 描述:判断当前是否使用移动网络
    */
    public static boolean isMobileConnected(Context context) {
        boolean mobileConnect = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only for an active, connected mobile network; Wi-Fi or no network gives false.
        if (info != null && info.isConnected() &&
                info.getType() ==
                        ConnectivityManager.TYPE_MOBILE) {
            // 当前使用的是移动网络
            mobileConnect = true;
        } else {
            // 未连接或非移动网络
            mobileConnect = false;
        }
        return mobileConnect;
    }

    /**
     * @Method 描述:比较List<Object>内容是否相等
     */
    public static boolean isListEqual(List l1, List l2) {
        //来个简单的 equivalence
        if (l1 == l2) {
            return true;
        }
        //参数检查
        if ((l1 == null) || (l2 == null)) {
            return false;
        }
        //看看是否相等
        if (l1.size() != l2.size()) {
            return false;
        }
        //可能两个List里面相同元素的位置不同，但是我们姑且认为他们是相等的
        for (Object o1 : l1) {
            if (!l2.contains(o1)) {
                return false;
            }
        }
        for (Object o2 : l2) {
            if (!l1.contains(o2)) {
                return false;
            }
        }
        //通过所有检查，返回两个List相等
        return true;
    }
}

package com.solmerel.bicdroidschool.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import java.io.File

/**
 * 拍照、录像、相册选择。拍照/录像的文件路径保存在 mPhotoPath / videoPath，
 * 供 onActivityResult 读取
 */
class FileOperatorUtils {

    companion object {

        private const val AUTHORITY = "com.solmerel.bicdroidschool.fileprovider"

        var mPhotoPath: String = ""
        var videoPath: String = ""

        fun toTakePhoto(activity: Activity, dir: String, fileName: String, requestCode: Int) {
            val file = File(dir, fileName)
            file.parentFile?.mkdirs()
            mPhotoPath = file.absolutePath
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri(activity, file, intent))
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * @param duration 最长录制秒数
         */
        fun videoRecord(activity: Activity, requestCode: Int, path: String, duration: Int) {
            val file = File(path)
            file.parentFile?.mkdirs()
            videoPath = file.absolutePath
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri(activity, file, intent))
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration)
            activity.startActivityForResult(intent, requestCode)
        }

        fun toAlbumSelectImage(activity: Activity, requestCode: Int) = pick(activity, "image/*", requestCode)

        fun toAlbumSelectVideo(activity: Activity, requestCode: Int) = pick(activity, "video/*", requestCode)

        private fun pick(activity: Activity, type: String, requestCode: Int) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = type
            activity.startActivityForResult(intent, requestCode)
        }

        // 7.0 及以上通过 FileProvider 共享文件
        private fun outputUri(activity: Activity, file: File, intent: Intent): Uri {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                FileProvider.getUriForFile(activity, AUTHORITY, file)
            } else {
                Uri.fromFile(file)
            }
        }
    }
}

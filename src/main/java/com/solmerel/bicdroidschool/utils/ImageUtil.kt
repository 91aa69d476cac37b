package com.solmerel.bicdroidschool.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * 由 Uri 取得图片文件的绝对路径
 */
class ImageUtil {

    companion object {

        /**
         * file: 取路径；content: 查询 MediaStore 的 DATA 列；
         * 文档 Uri（外部存储、下载、媒体）先转换再查询。取不到时返回 null
         */
        fun getImageAbsolutePath(context: Context, uri: Uri?): String? {
            if (uri == null) return null
            if (DocumentsContract.isDocumentUri(context, uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":")
                return when (uri.authority) {
                    "com.android.externalstorage.documents" ->
                        if ("primary".equals(split[0], true) && split.size > 1)
                            "${Environment.getExternalStorageDirectory()}/${split[1]}" else null
                    "com.android.providers.downloads.documents" -> docId.toLongOrNull()?.let {
                        getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), it), null, null)
                    }
                    "com.android.providers.media.documents" -> {
                        val contentUri = when (split[0]) {
                            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            else -> null
                        }
                        if (contentUri == null || split.size < 2) null
                        else getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", arrayOf(split[1]))
                    }
                    else -> null
                }
            }
            return when (uri.scheme) {
                "file" -> uri.path
                "content" -> getDataColumn(context, uri, null, null)
                else -> null
            }
        }

        @Suppress("DEPRECATION")
        private fun getDataColumn(context: Context, uri: Uri, selection: String?, args: Array<String>?): String? {
            val column = MediaStore.MediaColumns.DATA
            return try {
                context.contentResolver.query(uri, arrayOf(column), selection, args, null)?.use {
                    if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(column)) else null
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}

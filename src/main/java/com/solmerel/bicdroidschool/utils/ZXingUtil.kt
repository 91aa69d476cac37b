/*
 * Starts a code scan either on the library's camera capture screen or by letting the user pick an
 * image, then routes the outcome to success or failure callbacks. Each start method tags its
 * activity request with its own request code. scanRsult must be given that same code from
 * onActivityResult, since the code decides how the returned Intent is read.
 */
package com.solmerel.bicdroidschool.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import com.uuzuche.lib_zxing.activity.CaptureActivity
import com.uuzuche.lib_zxing.activity.CodeUtils

/**
 * Must differ from REQUEST_CODE_ZXING_IMG_BLUM, or scanRsult could not tell the two result sources
 * apart.
 */
val REQUEST_CODE_ZXING: Int = 0x80

val REQUEST_CODE_ZXING_IMG_BLUM: Int = 0x90

class ZXingUtil {


    companion object {

        fun startScan(activity: Activity) {

            val intent = Intent(activity, CaptureActivity::class.java)
            activity.startActivityForResult(intent, REQUEST_CODE_ZXING)
        }

        fun selectImgToScan(activity: Activity) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            activity.startActivityForResult(intent, REQUEST_CODE_ZXING_IMG_BLUM)
        }


        // Handles the result of either the camera scan or the gallery image pick
        fun scanRsult(data: Intent, requestCode: Int, activity: Activity, sucess: (String) -> Unit, failed: () -> Unit) {

            if (requestCode == REQUEST_CODE_ZXING) {

                val bundle = data.extras
                if (bundle != null) {
                    // Type 1 passes the decoded string to sucess and type 2 calls failed. Any
                    // other type, or null extras, calls neither callback.
                    if (bundle.getInt("result_type") == 1) {
                        val result = bundle.getString("result_string")
                        sucess.invoke(result)

                    } else if (bundle.getInt("result_type") == 2) {
                        failed.invoke()

                    }
                }
            } else if (requestCode == REQUEST_CODE_ZXING_IMG_BLUM) {
                val uri = data.data
                // An exception while resolving the path or decoding counts as a failed scan.
                try {
                    // The picked content URI is turned into a file path for decoding.
                    CodeUtils.analyzeBitmap(ImageUtil.getImageAbsolutePath(activity, uri), object : CodeUtils.AnalyzeCallback {
                        override fun onAnalyzeSuccess(mBitmap: Bitmap, result: String) {
                            sucess.invoke(result)
                        }

                        override fun onAnalyzeFailed() {
                            failed.invoke()


                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                    failed.invoke()
                }

            }
        }
    }
}

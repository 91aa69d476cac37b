/*
 * Sends every file in the crash folder in one multipart upload on an IO thread. Once a reply
 * arrives, it deletes the folder's files on the main thread. When the folder path is null, nothing
 * is sent or deleted.
 */
package com.solmerel.bicdroidschool.mvp.presenter

import android.content.Context

import com.solmerel.bicdroidschool.mvp.interfaces.ICrashFileUploadPresenter
import com.solmerel.bicdroidschool.server.RetrofitHelper
import com.solmerel.bicdroidschool.utils.CrashUtils
import com.solmerel.bicdroidschool.utils.fileutils.FileUtils

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

class CrashFileUploadPresenterImpl(val context: Context):ICrashFileUploadPresenter {
    override fun uploadCrashFiles() {

        val crashFolder = CrashUtils.getCrashFolder()
        if(crashFolder!=null) {
            val fileList = File(crashFolder).listFiles().toList()
            // Each file is keyed by its list position as a string, so three files give the keys
            // "0", "1" and "2".
            var hashMap = hashMapOf<String, File>()
            for ((index, file) in fileList.withIndex()) {
                hashMap["" + index] = file
            }

            // Wraps the blocking upload so that subscribeOn runs it on an IO thread and observeOn
            // brings the reply back to the main thread.
            Observable.create(ObservableOnSubscribe<String> {
                val reply = RetrofitHelper.getSingleton(context)
                    .uploadFileForMulParamsAndMulFiles("block/android/crash/upload", hashMap)
                // A null reply emits nothing, so the delete step never runs and the files stay on
                // disk for a later call.
                if(reply!=null) {
                    it.onNext(reply)
                    it.onComplete()
                }
            }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    // Runs only after a non-null reply, on the main thread, and clears the folder
                    // by fetching its path again.
                    FileUtils.deleteFilesInDir(CrashUtils.getCrashFolder())
                }
        }

    }

}

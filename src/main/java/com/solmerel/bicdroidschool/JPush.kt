/*
 * Receives push-service broadcasts and reacts to two of them: when a registration ID is issued it
 * is stored in shared preferences, and when the user opens a notification its JSON extra is parsed
 * into a PushBean whose url is handed to WebActivity. The stored ID is read back through
 * getJPUshId, and AndroidInterface sends it to web pages as a header value. The notification
 * manager is looked up once and then kept in nm.
 */
package com.solmerel.bicdroidschool

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import cn.jpush.android.api.JPushInterface

import com.solmerel.bicdroidschool.mvp.view.WebActivity
import com.solmerel.bicdroidschool.utils.SP_JPUSH_REGISTRATION_ID
import com.solmerel.bicdroidschool.utils.SpUtil
import com.google.gson.Gson

class JPush : BroadcastReceiver() {
    var nm: NotificationManager? = null
    override fun onReceive(context: Context?, intent: Intent?) {
        nm = nm ?: context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var bundle = intent?.extras


        when {
            JPushInterface.ACTION_REGISTRATION_ID == intent?.action -> {


                if (context != null) {
                    // The ID is read from the SDK rather than from the intent extras, then saved
                    // so that later readers can return it.
                    val registrationId = JPushInterface.getRegistrationID(context)
                    SpUtil(context).set(SP_JPUSH_REGISTRATION_ID, registrationId)
                }

            }

            JPushInterface.ACTION_MESSAGE_RECEIVED == intent?.action -> {

            }

            JPushInterface.ACTION_NOTIFICATION_RECEIVED == intent?.action -> {
                receivingNotification(context, bundle)
            }

            JPushInterface.ACTION_NOTIFICATION_OPENED == intent?.action -> {
                openNotification(context, bundle)
            }

        }
    }

    companion object {
        /**
         * Returns the saved registration ID, or an empty string while none has been stored.
         */
        fun getJPUshId(context: Context): String {
            return SpUtil(context)[SP_JPUSH_REGISTRATION_ID, ""]
        }
    }

    private fun receivingNotification(context: Context?, bundle: Bundle?) {
        bundle?.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE)
        bundle?.getString(JPushInterface.EXTRA_ALERT)
        bundle?.getString(JPushInterface.EXTRA_EXTRA)
    }

    private fun openNotification(context: Context?, bundle: Bundle?) {
        // The extra must be JSON with a url field, for example {"url":"/news/1"}, which Gson maps
        // onto PushBean.
        val str = bundle?.getString(JPushInterface.EXTRA_EXTRA)

        if (str != null) {

            // Malformed JSON or a failed activity start is caught and only printed, so opening the
            // notification then does nothing.
            try {
                val fromJson = Gson().fromJson(str, PushBean::class.java)
                val mIntent = Intent(context, WebActivity::class.java)
                mIntent.putExtra("url", fromJson.url)
                // NEW_TASK is needed because the start comes from a receiver's context, not from
                // an Activity.
                mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context?.startActivity(mIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }
}

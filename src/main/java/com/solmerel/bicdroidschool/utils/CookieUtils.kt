/*
 * Copies cookies saved in shared preferences under "sp_cookie" into the WebView CookieManager,
 * reports whether any are saved, and clears WebView cookies. Every write or removal is then
 * persisted: below Lollipop through CookieSyncManager.sync, otherwise by flushing CookieManager on
 * a background thread.
 */
package com.solmerel.bicdroidschool.utils

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

import com.just.library.AgentWebConfig

/**
 *  des:    同步com.just.library:agentweb Cookie 工具类
 *
 */
class CookieUtils {

    companion object {


        /**
         * 同步WebView 存储的Cookie
         */
        fun syncCookies(mUrl: String, context: Context): Boolean {
            //从SP中获取Cookies
            val cookies = SpUtil(context).get("sp_cookie", "")
            if ("" != cookies) {
                // A stored value such as "a=1; b=2" becomes "a=1" and "b=2", each set separately
                // for the same URL.
                val cookieArray = cookies.split("; ")
                try {
                    cookieArray.forEach {
                        syncCookie(mUrl, it)
                    }
                } catch (e: Exception) {
                    // An exception stops the remaining cookies from being set, yet the method
                    // still returns true.
                    e.printStackTrace()
                }

                //已存在cookies
                return true

            }

            return false

        }


        /**
         * 是否存在Cookies
         */
        fun haveCookies(context: Context): Boolean {
            //从SP中获取Cookies
            var cookies = SpUtil(context).get("sp_cookie", "")
            return "" != cookies

        }


        /**
         * 清除Cookies
         */
        fun clearCookies(context: Context) {

            // On API 17 and below only session cookies are removed through AgentWebConfig; newer
            // versions remove all cookies and persist that.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //API 17 及以下使用
                AgentWebConfig.removeSessionCookies()
            } else {
                CookieManager.getInstance().removeAllCookie()
                toSyncCookies(context)
            }

        }


        private fun toSyncCookies(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // createInstance also prepares the manager that the no-argument toSyncCookies
                // fetches with getInstance.
                CookieSyncManager.createInstance(context).sync()
            } else {
                AsyncTask.THREAD_POOL_EXECUTOR.execute {
                    CookieManager.getInstance().flush()
                }
            }
        }


        /**
         * 同步单个Cookie
         */
        fun syncCookie(url: String, cookies: String) {
            val mCookieManager = CookieManager.getInstance()
            if (mCookieManager != null) {
                mCookieManager.setCookie(url, cookies)
                // Persisting runs once per cookie, so n stored cookies cause n syncs or flushes.
                toSyncCookies()
            }
        }


        private fun toSyncCookies() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // getInstance needs createInstance to have run first.
                CookieSyncManager.getInstance().sync()
            } else {
                AsyncTask.execute {
                    CookieManager.getInstance().flush()
                }
            }

        }

    }


}

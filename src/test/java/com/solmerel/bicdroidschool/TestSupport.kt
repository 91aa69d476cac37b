package com.solmerel.bicdroidschool

import android.os.Looper
import android.support.v4.content.FileProvider
import com.sun.net.httpserver.HttpServer
import com.solmerel.bicdroidschool.server.RetrofitHelper
import com.solmerel.bicdroidschool.utils.ToastUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import schoolserver.SchoolServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path

/** Helpers shared by the tests: the stand-in school server and waiting for the app's threads. */
object TestSupport {

    /** The server root of R.string.baseUrl, e.g. http://127.0.0.1:8686/ */
    fun root(): String {
        val url = URL(RuntimeEnvironment.getApplication().getString(R.string.baseUrl))
        return "${url.protocol}://${url.host}:${url.port}/"
    }

    /**
     * Starts the stand-in school server on the baseUrl port with a copy of stubs/server/data and
     * points the update address setting at it. Stop it with stop(0).
     */
    fun startSchoolServer(version: String = "1.0.1"): Pair<HttpServer, Path> {
        val data = Files.createTempDirectory("school")
        File("stubs/server/data").copyRecursively(data.toFile())
        System.setProperty("bicdroidschool.updateUrl", root() + "block/syncBlock/1")
        return SchoolServer.start(URL(root()).port, data, version, "BicdroidSchool.apk") to data
    }

    /** Forgets the singletons and caches that keep an earlier test's application and folders. */
    fun resetSingletons() {
        listOf(RetrofitHelper::class.java to "singleton", ToastUtils::class.java to "toast").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Runs the main looper until cond holds, while background threads work (10 s at most). */
    fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}

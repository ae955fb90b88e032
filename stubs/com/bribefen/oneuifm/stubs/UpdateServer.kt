/*
 * Stand-in for the update server that the manifest setting com.bribefen.oneuifm.UPDATE_URL names.
 * A JDK HTTP server on a free loopback port serves /version.json (versionCode, versionName, notes,
 * apkUrl, the fields AppUpdater.checkForUpdate reads) and /app.apk (the bytes of apk);
 * pointAppAt(context) sets the app's setting to this server. The start and the tests use it; the
 * app's own code never does.
 */
package com.bribefen.oneuifm.stubs

import android.content.Context
import android.os.Bundle
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class UpdateServer(@Volatile var versionCode: Long = 2) {
    val versionName: String get() = "$versionCode.0"
    val notes = "修复了若干问题"
    val apk = ByteArray(64 * 1024) { (it * 7).toByte() }

    /** How many times /version.json was asked for. */
    @Volatile var asked = 0
        private set

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/version.json") { ex ->
            asked++
            reply(ex, JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("notes", notes).put("apkUrl", url("/app.apk")).toString().toByteArray())
        }
        createContext("/app.apk") { reply(it, apk) }
    }

    private fun url(path: String): String =
        URI("http", null, http.address.hostString, http.address.port, path, null, null).toString()

    private fun reply(ex: HttpExchange, body: ByteArray) = ex.use {
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    /** Sets the manifest meta-data com.bribefen.oneuifm.UPDATE_URL to this server's /version.json. */
    fun pointAppAt(context: Context) {
        val app = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
        app.metaData = (app.metaData ?: Bundle()).apply { putString("com.bribefen.oneuifm.UPDATE_URL", url("/version.json")) }
    }
}

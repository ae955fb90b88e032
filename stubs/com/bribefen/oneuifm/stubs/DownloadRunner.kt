/*
 * Stand-in for the system part of DownloadManager under Robolectric, whose own shadow only records
 * enqueued requests (at status 0, which no real download shows). This shadow marks each request
 * pending, as the system does, then fetches its URL into its destination file on a thread of its
 * own and marks it successful, or failed when the fetch fails. Queries stay the built-in shadow's:
 * its cursor gives status, bytes so far, total size and local URI (the destination). The start
 * and the tests install it with @Config(shadows = [DownloadRunner::class]); the app never does.
 */
package com.bribefen.oneuifm.stubs

import android.app.DownloadManager
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class DownloadRunner : ShadowDownloadManager() {

    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        val id = super.enqueue(request)
        val shadow = Shadow.extract<ShadowRequest>(request)
        shadow.status = DownloadManager.STATUS_PENDING
        thread(isDaemon = true) { fetch(shadow) }
        return id
    }

    private fun fetch(request: ShadowRequest) {
        val size = try {
            val target = File(request.destination.path!!).apply { parentFile!!.mkdirs() }
            URL(request.uri.toString()).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
        } catch (_: Exception) {
            -1L
        }
        // The built-in shadow answers queries under this lock.
        synchronized(ShadowDownloadManager::class.java) {
            request.totalSize = size
            request.bytesSoFar = size.coerceAtLeast(0)
            request.status = if (size >= 0) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        }
    }
}

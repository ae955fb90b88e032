/*
 * Runs the in-app update flow end to end against UpdateServer, which the rule starts and points
 * the app at before each test. DownloadRunner shadows DownloadManager, so an enqueued request is
 * really fetched on a background thread and then marked successful or failed. Setup keys on the
 * test method's name: one test serves version code 1, and another stops the server straight after
 * pointing the app at it.
 */
package com.bribefen.oneuifm

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bribefen.oneuifm.stubs.DownloadRunner
import com.bribefen.oneuifm.stubs.UpdateServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadRunner::class])
class UpdateTest {
    private val server = UpdateServer()

    @get:Rule val app = AppRule {
        file("DCIM/Camera/IMG_1.jpg", 2048)
        // The test treats version code 1 as the installed version, so nothing newer is offered.
        if (test.methodName == UpdateTest::sameVersionShowsNoDialog.name) server.versionCode = 1
        server.start().pointAppAt(context)
        if (test.methodName == UpdateTest::serverDownShowsNoDialogAndAppWorksOn.name) server.stop()
    }

    /**
     * Also runs after tests that have already stopped the server.
     */
    @After fun stopServer() = server.stop()

    private fun awaitDialog() = app.compose.waitUntil(10_000) { app.exists("立即更新") }

    /** False when the update dialog has not shown within two seconds. */
    private fun dialogShows() = runCatching { app.compose.waitUntil(2_000) { app.exists("立即更新") } }.isSuccess

    /** Taps 立即更新, then lets the main looper run the download's 500 ms polls until the dialog is gone. */
    private fun confirmAndAwaitEnd() {
        app.compose.onNodeWithText("立即更新").performClick()
        app.compose.waitUntil(10_000) {
            // The main looper is paused under Robolectric, so the download's delayed polls run
            // only when its clock is moved on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            !app.exists("立即更新")
        }
    }

    @Test fun newerVersionIsOfferedDownloadedAndInstalled() {
        awaitDialog()
        app.compose.onNodeWithText("发现新版本 ${server.versionName}").assertIsDisplayed()
        app.compose.onNodeWithText(server.notes).assertIsDisplayed()
        confirmAndAwaitEnd()
        val intent = shadowOf(app.context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets the downloaded file through the app's FileProvider.
        assertEquals("com.bribefen.oneuifm.fileprovider", intent.data!!.authority)
        // The bytes read back through the content URI must equal the APK the server sent.
        assertArrayEquals(server.apk, app.context.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test fun sameVersionShowsNoDialog() {
        // Waits until the check has reached the server, so no dialog means an answered check
        // rather than a late one.
        app.compose.waitUntil(10_000) { server.asked > 0 }
        assertFalse(dialogShows())
    }

    @Test fun serverDownShowsNoDialogAndAppWorksOn() {
        assertFalse(dialogShows())
        app.awaitText("IMG_1.jpg")
        app.compose.onNode(hasText("下载") and isSelectable()).performClick().assertIsSelected()
    }

    @Test fun failedDownloadClosesDialogWithToast() {
        awaitDialog()
        // With the server gone, the fetch in DownloadRunner fails and the request is marked
        // failed.
        server.stop()
        confirmAndAwaitEnd()
        assertEquals("下载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast())
        // No installer is started after a failed download.
        assertNull(shadowOf(app.context).nextStartedActivity)
    }
}

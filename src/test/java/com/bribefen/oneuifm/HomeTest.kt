/*
 * Drives the whole app under Robolectric through AppRule, which lays out files and starts the
 * activity, and checks the home screen, bottom bar, banners and tier limits. GatedStore stands in
 * for the media provider, and each of its listings waits on a shared latch. HomeTest's rule closes
 * the latch, so the app shows its saved snapshot and a determinate boot bar while it waits. A test
 * opens the latch with scan() when it wants the scan to end, and the @After hook opens it again.
 * PermissionTest starts without media access and walks the grant flow until the listing shows.
 */
package com.bribefen.oneuifm

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.AppOpsManager.OPSTR_GET_USAGE_STATS
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.lifecycle.Lifecycle
import com.bribefen.oneuifm.stubs.MediaStoreStub
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The media stand-in, its listing held until [gate] opens. */
class GatedStore : ContentProvider() {
    private val store = MediaStoreStub()
    override fun onCreate() = true
    /**
     * Blocks the calling thread until the latch reaches zero, then answers as MediaStoreStub does;
     * the default latch has count 0, so a latch nobody closed holds nothing.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = gate.await().let { store.query(uri, p, s, a, o) }
    override fun getType(uri: Uri) = store.getType(uri)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    /**
     * Volatile because the test thread swaps in a new latch while app threads read it in query; a
     * query already waiting keeps the latch it read.
     */
    companion object { @Volatile var gate = CountDownLatch(0) }
}

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    /**
     * Media permissions are withheld, so the one camera photo can only appear once access is
     * granted.
     */
    @get:Rule val app = AppRule(granted = false) { file("DCIM/Camera/IMG_1.jpg", 2048) }

    @Test fun asksForTheMediaPermissionsThenLoadsHome() {
        listOf(R.string.permission_title, R.string.permission_body).forEach { app.compose.onNodeWithText(app.context.getString(it)).assertIsDisplayed() }
        app.compose.onNodeWithText("授予权限").performClick()
        // Robolectric records the runtime request the tap made; its requestCode is handed back in
        // the result below.
        val asked = shadowOf(app.compose.activity).lastRequestedPermission
        val media = arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO)
        assertArrayEquals(media, asked.requestedPermissions)
        shadowOf(app.context).grantPermissions(*media)
        // IntArray(3) is three zeros, and 0 is PackageManager.PERMISSION_GRANTED, so all three
        // requests come back granted, matching the shadow grant just made.
        @Suppress("DEPRECATION") app.compose.activity.onRequestPermissionsResult(asked.requestCode, media, IntArray(3))
        app.awaitText("IMG_1.jpg")
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val app: AppRule = AppRule {
        // Kept files, with the third file() argument rising from 100 to 500; assertOrder below
        // expects them in that order.
        file("Pictures/WeiXin/wx1.png", 3072, 100); file("Pictures/WeiXin/wx2.mp4", 2048, 150); file("Download/app.apk", 4096, 200)
        file("Pictures/weibo/wb.jpg", 2048, 250); file("Download/doc.pdf", 1024, 300); file("Music/song.mp3", 1536, 400)
        file("DCIM/Camera/IMG_1.jpg", 2048, 500)
        // Junk, the newest of all.
        file(".hidden.jpg", 2048); file("tiny.txt", 100); file(" ", 2048); file("Android/data/x/y.jpg", 2048)
        // The last run's snapshot, of a gone file.
        FileRepository(context).persistSnapshot(listOf(FileItem(99, "Ghost.txt", "Documents/", 4096, 0, System.currentTimeMillis(), "text/plain", null, "Documents/", "Documents", "$root/Documents/Ghost.txt")))
        // Usage access is denied, so the usage banner shows and launch counts play no part in the
        // source order.
        usageAccess(AppOpsManager.MODE_IGNORED)
        // A low-RAM device puts the app in the LOW tier, whose limits the last test checks.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(true)
        // Closed, so every listing blocks until a test calls scan().
        GatedStore.gate = CountDownLatch(1)
        Robolectric.setupContentProvider(GatedStore::class.java, "media")
    }
    /**
     * Matches a determinate progress bar whose range is exactly 0 to 1.
     */
    private val bootBar = SemanticsMatcher("boot progress bar") { it.config.getOrNull(ProgressBarRangeInfo)?.range == 0f..1f }
    private fun bootBarShown() = app.compose.onAllNodes(bootBar).fetchSemanticsNodes().isNotEmpty()
    private fun usageAccess(mode: Int) = shadowOf(app.context.getSystemService(AppOpsManager::class.java)).setMode(OPSTR_GET_USAGE_STATS, Process.myUid(), app.context.packageName, mode)
    /**
     * Bottom-bar tabs are the selectable nodes, which keeps other nodes with the same text out of
     * the match.
     */
    private fun tab(label: String) = app.compose.onNode(hasText(label) and isSelectable()).performClick()
    private val category = { label: String -> hasText(label) and hasClickAction() }

    /**
     * Opens the gate after every test, so a query still parked on it returns instead of leaving an
     * app thread hanging.
     */
    @After fun scan() = GatedStore.gate.countDown()

    @Test fun loadsRecentFilesCategoriesAndSourcesBehindTheBootBar() {
        // The bar must be up while the first listing is blocked, and gone once scan() lets it
        // through.
        app.compose.waitUntil(10_000) { bootBarShown() }
        scan()
        app.compose.waitUntil(10_000) { !bootBarShown() }
        // Of the seven kept files, wx1.png, wb.jpg and IMG_1.jpg are the three images; none of the
        // four junk files adds to any count.
        mapOf("图片" to 3, "视频" to 1, "音频" to 1, "文档" to 1, "安装包" to 1, "压缩包" to 0, "其他" to 0)
            .forEach { (label, n) -> app.compose.onNode(category(label) and hasText("$n")).assertExists() }
        // Each source shows its file count and summed size: 3072 + 2048 and 4096 + 1024 both make
        // 5120 bytes, shown as 5.0 KB.
        mapOf("微信" to "2 个文件 · 5.0 KB", "下载内容" to "2 个文件 · 5.0 KB", "相机" to "1 个文件 · 2.0 KB")
            .forEach { (source, files) -> app.compose.onNode(hasText(source) and hasText(files)).assertExists() }
        app.awaitText("IMG_1.jpg")
        // (7) is the recent-file count: the seven kept files, with junk left out.
        assertTrue(app.exists("(7)"))
        app.assertOrder("wx1.png", "wx2.mp4", "app.apk", "wb.jpg", "doc.pdf", "song.mp3", "IMG_1.jpg")
    }

    @Test fun showsTheLastSnapshotUntilTheScanEndsAndRefreshScansAgain() {
        // While the scan is still blocked, the saved snapshot fills the list, even though
        // Ghost.txt is gone.
        app.awaitText("Ghost.txt")
        scan()
        app.awaitText("wx1.png")
        assertFalse(app.exists("Ghost.txt"))
        // The finished scan rewrote the snapshot on disk as well as the screen.
        val written = File(app.context.cacheDir, "snapshot.json").readText()
        assertTrue("IMG_1.jpg" in written && "Ghost.txt" !in written)
        // The gate is open now, so the refresh query runs at once and finds the new file.
        app.file("Download/new.zip", 2048)
        app.tap(hasContentDescription("刷新"))
        app.awaitText("new.zip")
    }

    @Test fun usageBannerOpensItsSettingsAndLaunchesOrderTheSources() {
        scan()
        app.compose.onNodeWithText(app.context.getString(R.string.usage_banner_title)).assertExists()
        app.compose.onNodeWithText("去开启").performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app.context).nextStartedActivity.action)
        // Without launch data, the two sources keep their default order.
        app.awaitText("微博")
        app.assertOrder("微信", "微博")
        usageAccess(AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(app.context.getSystemService(UsageStatsManager::class.java))
        // Three resumed events within the last three seconds; the STARTED-then-RESUMED round trip
        // below is what lets the app pick them up.
        repeat(3) { usage.addEvent("com.sina.weibo", System.currentTimeMillis() - 1000L * (it + 1), UsageEvents.Event.ACTIVITY_RESUMED) }
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // Polls, because the new order appears only after the resume has been handled.
        app.compose.waitUntil(10_000) { runCatching { app.assertOrder("微博", "微信") }.isSuccess }
        // The banner sits at the top of the scrolling list, so the list is scrolled back before
        // checking that the banner is gone.
        app.compose.onNode(hasScrollAction()).performScrollToIndex(0)
        assertFalse(app.exists("去开启"))
    }

    @Test fun appListNoticeOpensTheAppsSettingsUntilTwentyAppsAreSeen() {
        scan()
        app.tap(hasText("去设置"))
        val intent = shadowOf(app.context).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.bribefen.oneuifm", intent.action to intent.dataString)
        // Twenty installed packages is the count the test name sets; recreating the activity makes
        // the app look again.
        repeat(20) { shadowOf(app.context.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.app$it" }) }
        app.compose.activityRule.scenario.recreate()
        app.awaitText("相机")
        app.compose.onNode(hasScrollAction()).performScrollToIndex(0)
        assertFalse(app.exists(app.context.getString(R.string.applist_restricted_body)))
    }

    @Test fun bottomBarSwitchesTabsAndHidesWhileACategoryOrSourceIsOpen() {
        scan()
        app.awaitText("相机")
        tab("下载"); app.awaitText("app.apk")
        tab("搜索"); app.awaitText("搜索文件名")
        tab("首页"); app.awaitText("相机")
        // A category tile and a source row each open a list with a back button and no bottom bar.
        for (open in listOf(category("图片"), hasText("相机"))) {
            app.tap(open)
            val back = app.compose.onNodeWithContentDescription("返回").assertExists()
            // 首页 is a bottom-bar tab, so its absence means the bar is hidden.
            assertFalse(app.exists("首页"))
            back.performClick()
            app.awaitText("首页")
        }
    }

    @Test fun tierIsDetectedOnceAtStartAndSetsTheLimits() {
        scan()
        app.awaitText("相机")
        // 310 extra pictures, giving 317 kept files and 313 images in all.
        repeat(310) { app.file("Pictures/many/p$it.jpg", 600, 1000L + it) }
        app.tap(hasContentDescription("刷新"))
        // The LOW tier caps the recent list at 150 of the 317, and the image category at 300 of
        // the 313.
        app.awaitText("(150)")
        app.tap(category("图片"))
        app.awaitText("300 个文件")
        // The memory shadow changes afterwards, yet detect still returns LOW, the tier found at
        // start.
        shadowOf(app.context.getSystemService(ActivityManager::class.java)).run { setIsLowRamDevice(false); setMemoryClass(512) }
        assertEquals(PerformanceTier.Tier.LOW, PerformanceTier.detect(app.context))
    }
}

/*
 * Drives MainActivity through AppRule to check browsing: by category, by source folder, in the
 * download tab, through search, and with thumbnails. Every test starts from the same seven files
 * with set ages, so the expected newest-first orders follow from those ages. The helpers count
 * share buttons to tell the row view, where each file has one, from the grid, which has none.
 */
package com.bribefen.oneuifm

import android.graphics.ImageDecoder
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.awt.image.BufferedImage
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder

/**
 * Decodes the descriptor ContentResolver.loadThumbnail hands to ImageDecoder, as a stream: the legacy
 * shadow has no native for descriptors from SDK 31 (the decoder comes back null).
 */
@Implements(ImageDecoder::class, isInAndroidSdk = false)
class FdImageDecoder : ShadowImageDecoder() {
    /**
     * Robolectric calls shadows of static natives as static methods, hence JvmStatic. From SDK 31,
     * descriptor input goes to the shadow's private stream method, reached by reflection, as a
     * FileInputStream with an 8192-byte buffer; length and preferAnimation go unused.
     */
    companion object {
        @JvmStatic @Implementation(minSdk = 31)
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
            ShadowImageDecoder::class.java.getDeclaredMethod("ImageDecoder_nCreateInputStream", InputStream::class.java, ByteArray::class.java, ImageDecoder.Source::class.java)
                .apply { isAccessible = true }.invoke(null, FileInputStream(fd), ByteArray(8192), src) as ImageDecoder
    }
}

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Ages in seconds, newest first: app.apk 50, wx.png 100, voice.mp3 200, report.pdf 250,
     * IMG_1.jpg 300, old.apk 400, notes.txt 500.
     */
    @get:Rule val app = AppRule {
        image("Pictures/WeiXin/wx.png", 100); image("DCIM/Camera/IMG_1.jpg", 300)
        file("Download/app.apk", 4096, 50); file("Pictures/WeiXin/voice.mp3", 2048, 200); file("Download/sub/report.pdf", 2048, 250)
        file("Download/old.apk", 4096, 400); file("Documents/notes.txt", 1024, 500)
    }

    /** A real picture, 48 px square, in the format its extension names. */
    private fun AppRule.image(path: String, age: Long) = file(path, 1).let { f ->
        ImageIO.write(BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB).apply { for (i in 0 until 2304) setRGB(i % 48, i / 48, i * 7919) }, f.extension, f)
        // Set after ImageIO.write, since rewriting the file gives it the current time again.
        f.setLastModified(System.currentTimeMillis() - age * 1000)
    }
    private fun tab(label: String) = app.compose.onNode(hasText(label) and isSelectable()).performClick()
    /**
     * Requires a click action, so a matching title elsewhere is not taken.
     */
    private fun category(label: String) = app.tap(hasText(label) and hasClickAction())
    private fun shares() = app.compose.onAllNodesWithContentDescription("分享").fetchSemanticsNodes().size
    private fun switchView() = app.compose.onNodeWithContentDescription("切换视图").performClick()
    private fun back() = app.compose.onNodeWithContentDescription("返回").performClick()

    /** The open detail shows its [n] files as rows, a grid, rows. */
    private fun listGridList(n: Int) {
        assertEquals(n, shares())
        switchView()
        app.compose.waitUntil { shares() == 0 }
        // Confirms the grid shows files and does not merely lack share buttons; callers must open
        // a list holding wx.png.
        app.awaitText("wx.png")
        switchView()
        app.compose.waitUntil { shares() == n }
    }

    /**
     * No video is laid, so after going back the video category must show both empty-category
     * texts.
     */
    @Test fun categoryListsItsFilesNewestFirstAsRowsOrGrid() {
        app.awaitText("相机")
        category("图片")
        app.awaitText("2 个文件")
        app.assertOrder("wx.png", "IMG_1.jpg")
        assertFalse(app.exists("voice.mp3"))
        listGridList(2)
        back()
        app.awaitText("相机")
        category("视频")
        listOf(R.string.empty_category_title, R.string.empty_category_sub).forEach { app.awaitText(app.context.getString(it)) }
    }

    /**
     * The source lists both files under Pictures/WeiXin, audio included, and leaves out the camera
     * picture.
     */
    @Test fun sourceListsItsFilesAsRowsOrGrid() {
        app.awaitText("微信")
        app.tap(hasText("微信"))
        app.awaitText("2 个文件")
        app.assertOrder("wx.png", "voice.mp3")
        assertFalse(app.exists("IMG_1.jpg"))
        listGridList(2)
        back()
        app.awaitText("相机")
    }

    /**
     * Packages come first, app.apk (50 s) before old.apk (400 s), then report.pdf from a
     * subfolder. After the folder is deleted on disk, a refresh must leave both groups of the tab
     * empty.
     */
    @Test fun downloadTabListsInstallPackagesFirst() {
        app.awaitText("相机")
        tab("下载")
        app.awaitText("report.pdf")
        app.assertOrder("安装包", "app.apk", "old.apk", "report.pdf")
        assertTrue(app.exists("(2)") && app.exists("(1)"))
        assertFalse(app.exists("IMG_1.jpg"))
        app.root.resolve("Download").deleteRecursively()
        tab("首页")
        app.tap(hasContentDescription("刷新"))
        app.compose.waitUntil(10_000) { !app.exists("下载内容") }
        tab("下载")
        listOf(R.string.empty_apk_title, R.string.empty_apk_sub, R.string.empty_files_title, R.string.empty_files_sub)
            .forEach { app.awaitText(app.context.getString(it)) }
    }

    /**
     * Lowercase img must find IMG_1.jpg, and the query must survive a round trip through the home
     * tab.
     */
    @Test fun searchNarrowsByNameIgnoringCaseAndKeepsTheQuery() {
        app.awaitText("相机")
        tab("搜索")
        val field = app.compose.onNode(hasSetTextAction())
        field.performTextInput("img")
        app.awaitText("IMG_1.jpg")
        assertFalse(app.exists("wx.png"))
        app.compose.onNodeWithContentDescription("清除").performClick()
        field.assert(hasText("搜索文件名"))
        listOf("app.apk", "wx.png", "voice.mp3", "report.pdf", "IMG_1.jpg", "old.apk", "notes.txt").forEach(app::awaitText)
        field.performTextInput("zzz")
        listOf(R.string.empty_search_title, R.string.empty_search_sub).forEach { app.awaitText(app.context.getString(it)) }
        tab("首页")
        tab("搜索")
        field.assert(hasText("zzz"))
    }

    @Test @Config(shadows = [FdImageDecoder::class])
    fun picturesShowTheirThumbnailOtherFilesTheirTypeIcon() {
        // A row counts as pictured once the node with its name also carries the name as content
        // description, as the drawn thumbnail gives it; the wait allows for thumbnails that load
        // after the row.
        val pictured = { name: String ->
            app.awaitText(name)
            app.compose.waitUntil(10_000) { runCatching { app.compose.onNode(hasText(name)).assert(hasContentDescription(name)) }.isSuccess }
        }
        pictured("wx.png")
        app.awaitText("voice.mp3")
        app.compose.onNode(hasText("voice.mp3")).assert(hasText("MP3") and !hasContentDescription("voice.mp3"))
        category("图片")
        app.awaitText("2 个文件")
        switchView()
        app.compose.waitUntil { shares() == 0 }
        listOf("wx.png", "IMG_1.jpg").forEach(pictured)
    }
}

/*
 * Checks each file action end to end: tapping a file, its menu, its share button, rename and
 * delete, from the home screen's recent list and from the preview. AppRule runs the screen's
 * coroutines on the test thread, so the toasts that follow disk work can be awaited. Results are
 * read three ways: the intents the app started, the disk and MediaStore rows, and how often a name
 * is laid out, where 2 means the list plus an open menu or preview.
 */
package com.bribefen.oneuifm

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The file actions, each as the user reaches it from the home screen's recent list. */
@RunWith(RobolectricTestRunner::class)
// Wider screens make Robolectric lay out a dialog holding a text field forever (robolectric#8460).
@Config(qualifiers = "w320dp-h891dp")
class FileActionsTest {
    /**
     * The two text files differ in size, so a rename onto plan.txt can be shown to overwrite
     * neither.
     */
    @get:Rule val app = AppRule(onTestThread = true) {
        writePng(File(root, "DCIM/Camera/tall.png"), 200, 800)
        file("Movies/clip.mp4", 2048)
        file("Download/app.apk", 2048)
        file("Download/notes.txt", 1024)
        file("Download/plan.txt", 1536)
    }
    private val ui get() = app.compose

    /**
     * The content URI the app's FileProvider is expected to give a path under external storage.
     */
    private fun uri(path: String) = Uri.parse("content://com.bribefen.oneuifm.fileprovider/external/$path")
    private fun count(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun click(text: String) = ui.onNodeWithText(text).performClick()
    /**
     * Each call takes the next started intent off Robolectric's queue, so make one call per
     * expected start.
     */
    private fun started(): Intent = shadowOf(app.context).nextStartedActivity
    private fun awaitToast(text: String) = ui.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    private fun tap(name: String) = app.awaitText(name).also { click(name) }
    /**
     * Waits, scrolling, until the name is laid out, then long-presses it to open the file menu.
     */
    private fun menu(name: String) = app.awaitText(name).also { ui.onNodeWithText(name).performTouchInput { longClick() } }

    /** The count under a category's label on the home screen. */
    private fun categoryCount(label: String) = ui.onNode(hasText(label) and hasClickAction()).fetchSemanticsNode()
        .config[SemanticsProperties.Text].last().text

    /** The stand-in's paths for MediaStore row [id]; a row the app removed no longer names its file. */
    private fun mediaPaths(id: Long): List<String> = app.context.contentResolver.query(
        ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id), arrayOf(FileColumns.DATA), null, null, null,
    )!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /**
     * Scans every row for the one whose data path equals the file's, failing the test if none
     * does; taken before an action so the row can be followed afterwards.
     */
    private fun mediaId(f: File): Long = app.context.contentResolver.query(
        MediaStore.Files.getContentUri("external"), arrayOf(FileColumns._ID, FileColumns.DATA), null, null, null,
    )!!.use { c -> while (c.moveToNext()) if (c.getString(1) == f.path) return c.getLong(0); error("no row for $f") }

    private fun rename(from: String, to: String) {
        click("重命名")
        ui.onNode(hasSetTextAction()).assert(hasText(from)).performTextReplacement(to)
        click("确定")
    }

    private fun deleteConfirmed() {
        click("删除")
        ui.onNodeWithText("删除文件").assertExists()
        click("确定")
    }

    /**
     * The preview image is the node described as tall.png that has no click action, which keeps
     * the list row's thumbnail out. A video also opens the preview, shown by its 微信分享 button.
     */
    @Test fun tappingPictureOrVideoOpensPreview() {
        tap("tall.png")
        val picture = hasContentDescription("tall.png") and !hasClickAction()
        ui.waitUntil(10_000) { ui.onAllNodes(picture).fetchSemanticsNodes().isNotEmpty() }
        // The decoded 200x800 picture lays out taller than wide; a placeholder bitmap would not.
        val size = ui.onNode(picture).fetchSemanticsNode().size
        assertTrue("$size", size.height > size.width)
        assertEquals(2, count("tall.png"))
        click("关闭")
        tap("clip.mp4")
        assertEquals(2, count("clip.mp4"))
        ui.onNodeWithText("微信分享").assertExists()
    }

    /**
     * With install permission granted the apk goes straight to ACTION_VIEW with the
     * package-archive type.
     */
    @Test fun tappingApkStartsInstaller() {
        shadowOf(app.context.packageManager).setCanRequestPackageInstalls(true)
        tap("app.apk")
        val install = started()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(uri("Download/app.apk"), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun tappingOtherFileOpensViewer() {
        tap("notes.txt")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri("Download/notes.txt"), view.data)
        assertEquals("text/plain", view.type)
    }

    /**
     * The more button is the row's one clickable child that is not the share button. Choosing 打开 /
     * 预览 must close the menu as the preview opens.
     */
    @Test fun moreButtonOrLongPressOpensMenu() {
        app.awaitText("notes.txt")
        ui.onNodeWithText("notes.txt").onChildren().filterToOne(hasClickAction() and !hasContentDescription("分享")).performClick()
        assertEquals(2, count("notes.txt"))
        listOf("打开 / 预览", "重命名", "删除", "分享到微信 / 更多").forEach { ui.onNodeWithText(it).assertExists() }
        click("取消")
        assertEquals(0, count("打开 / 预览"))
        menu("tall.png")
        click("打开 / 预览")
        assertEquals(0, count("打开 / 预览"))
        ui.onNodeWithText("微信分享").assertExists()
    }

    /**
     * The row's share button wraps an ACTION_SEND of the file's URI in a chooser.
     */
    @Test fun shareButtonSendsThroughChooser() {
        app.awaitText("notes.txt")
        ui.onNode(hasContentDescription("分享") and hasAnyAncestor(hasText("notes.txt"))).performClick()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(uri("Download/notes.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    /**
     * The menu's share targets a fixed package directly; Robolectric records the start though no
     * such app is installed, since activity checks are off here.
     */
    @Test fun menuShareSendsToPinnedApp() {
        menu("notes.txt")
        click("分享到微信 / 更多")
        val send = started()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.tencent.mm", send.`package`)
        assertEquals(uri("Download/notes.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    /**
     * The MediaStore id is taken before deleting. With the menu open, the home screen's picture
     * count reads 1 and 相机 shows once; after the delete both must drop to 0 and the row must no
     * longer name the file.
     */
    @Test fun deleteRemovesFileEverywhere() {
        val f = File(app.root, "DCIM/Camera/tall.png")
        val id = mediaId(f)
        menu("tall.png")
        assertEquals("1", categoryCount("图片"))
        assertEquals(1, count("相机"))
        deleteConfirmed()
        awaitToast("已删除")
        assertFalse(f.exists())
        assertFalse(f.path in mediaPaths(id))
        assertEquals(0, count("tall.png"))
        assertEquals("0", categoryCount("图片"))
        assertEquals(0, count("相机"))
    }

    /**
     * The file is removed behind the app's back with all-files access off, so the app's delete
     * fails; it must then toast, open the all-files access settings for its own package and keep
     * the row.
     */
    @Test fun failedDeleteWithoutAccessAsksForIt() {
        app.allFilesAccess(false)
        menu("notes.txt")
        File(app.root, "Download/notes.txt").delete()
        deleteConfirmed()
        awaitToast(app.context.getString(R.string.need_access_delete))
        val settings = started()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals("package:com.bribefen.oneuifm", settings.dataString)
        assertEquals(1, count("notes.txt"))
    }

    @Test fun renameShowsNewNameEverywhere() {
        val f = File(app.root, "Download/notes.txt")
        val id = mediaId(f)
        menu("notes.txt")
        click("重命名")
        ui.onNode(hasSetTextAction()).assert(hasText("notes.txt")).performTextReplacement("a/b.txt")
        ui.onNodeWithText(app.context.getString(R.string.rename_slash_error)).assertExists()
        ui.onNodeWithText("确定").assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextReplacement("todo.txt")
        click("确定")
        awaitToast("已重命名")
        assertFalse(f.exists())
        assertEquals(listOf(File(f.parent, "todo.txt").path), mediaPaths(id))
        app.awaitText("todo.txt")
        assertEquals(0, count("notes.txt"))
        click("下载")
        app.awaitText("todo.txt")
        assertEquals(0, count("notes.txt"))
    }

    /**
     * Each file keeps its own size, 1024 and 1536 bytes, so neither was overwritten.
     */
    @Test fun renameToTakenNameFailsAndKeepsFile() {
        menu("notes.txt")
        rename("notes.txt", "plan.txt")
        awaitToast("重命名失败")
        assertEquals(1024L, File(app.root, "Download/notes.txt").length())
        assertEquals(1536L, File(app.root, "Download/plan.txt").length())
        assertEquals(1, count("notes.txt"))
    }

    /**
     * Both preview buttons start their intent and close the preview, leaving one tall.png on
     * screen.
     */
    @Test fun previewOpenAndShareLeaveIt() {
        tap("tall.png")
        click("打开")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri("DCIM/Camera/tall.png"), view.data)
        assertEquals("image/png", view.type)
        assertEquals(1, count("tall.png"))
        tap("tall.png")
        click("微信分享")
        val send = started()
        assertEquals("com.tencent.mm", send.`package`)
        assertEquals(uri("DCIM/Camera/tall.png"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(1, count("tall.png"))
    }

    /**
     * Preview actions follow the renamed file: the list and the preview title both show photo.png,
     * and the delete removes photo.png and closes the preview.
     */
    @Test fun previewRenameThenDeleteActOnShownFile() {
        tap("tall.png")
        rename("tall.png", "photo.png")
        awaitToast("已重命名")
        assertEquals(0, count("tall.png"))
        assertEquals(2, count("photo.png"))
        deleteConfirmed()
        awaitToast("已删除")
        assertFalse(File(app.root, "DCIM/Camera/photo.png").exists())
        assertEquals(0, count("photo.png"))
        assertEquals(0, count("微信分享"))
    }
}

/*
 * Calls the file helpers and ShareHelper directly, with no compose screen, to reach the branches
 * under the UI: refusals on disk, the name check, picture sampling, and the intents for a missing
 * permission or app. JUnit builds a new instance per test, so each test gets a fresh notes.txt
 * under external storage and a cleared FileProvider root cache.
 */
package com.bribefen.oneuifm

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.bribefen.oneuifm.ui.decodeSampledBitmap
import com.bribefen.oneuifm.ui.isValidNewName
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The branches under the file actions: disk changes, name checks, decoding and the intents. */
@RunWith(RobolectricTestRunner::class)
class FileOpsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /** The screen hands ShareHelper its activity. */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val notes = File(Environment.getExternalStorageDirectory(), "Download/notes.txt").apply {
        parentFile!!.mkdirs()
        writeText("notes")
    }

    /**
     * FileProvider keeps its roots statically and external storage differs per test, so the cache
     * is cleared before any URI is asked for.
     */
    init { forgetFileProviderRoots() }

    /**
     * Every item claims text/plain, whatever the file is.
     */
    private fun item(f: File) = FileItem(0, f.name, f.path, f.length(), 0, 0, "text/plain", null, null, null, f.absolutePath)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun started(): Intent? = shadowOf(context).nextStartedActivity

    /**
     * Even an empty folder is refused and stays.
     */
    @Test fun deleteRefusesAFolder() {
        val folder = File(notes.parentFile, "empty").apply { mkdir() }
        assertFalse(deleteFileOnDisk(item(folder), context))
        assertTrue(folder.isDirectory)
    }

    /**
     * Neither a blank name nor one with a slash may move the file: the folder still holds only
     * notes.txt and sub, and sub stays empty.
     */
    @Test fun renameRefusesBlankNameOrPath() {
        File(notes.parentFile, "sub").mkdir()
        assertFalse(renameFileOnDisk(item(notes), " ", context))
        assertFalse(renameFileOnDisk(item(notes), "sub/notes.txt", context))
        assertEquals(listOf("notes.txt", "sub"), notes.parentFile!!.list()!!.sorted())
        assertTrue(File(notes.parentFile, "sub").list()!!.isEmpty())
    }

    /**
     * ' a.txt ' is rejected like the unchanged name, so surrounding spaces do not make a new name.
     */
    @Test fun newNameMustDifferAndHoldNoSlash() {
        assertTrue(isValidNewName("a.txt", "b.txt"))
        assertFalse(isValidNewName("a.txt", "  "))
        assertFalse(isValidNewName("a.txt", " a.txt "))
        assertFalse(isValidNewName("a.txt", "b/a.txt"))
    }

    /**
     * 3300 x 20 is sampled by 4: halving leaves 1650, still over 1600, while 3300 / 4 = 825 and 20
     * / 4 = 5.
     */
    @Test fun previewSamplesLargePictureToAtMost1600() {
        val wide = writePng(File(notes.parentFile, "wide.png"), 3300, 20)
        val bitmap = decodeSampledBitmap(wide.path, 1600)!!
        assertEquals(825, bitmap.width)
        assertEquals(5, bitmap.height)
    }

    /**
     * No install permission is granted here, so the unknown-sources settings page opens for the
     * app's package, with a toast.
     */
    @Test fun installApkWithoutPermissionOpensSettings() {
        ShareHelper.installApk(activity, item(notes))
        val settings = started()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.bribefen.oneuifm", settings.dataString)
        assertEquals(context.getString(R.string.allow_install_unknown), toast())
    }

    /**
     * checkActivities(true) makes a start fail when nothing resolves. With only the chooser
     * registered, the pinned share falls back to it with an untargeted send; once an activity of
     * the pinned package accepts ACTION_SEND of any type, the start names that activity.
     */
    @Test fun pinnedShareGoesToItsAppElseToChooser() {
        val pm = shadowOf(context.packageManager)
        shadowOf(context).checkActivities(true)
        val chooser = ComponentName(context.packageName, "Chooser")
        pm.addActivityIfNotPresent(chooser)
        pm.addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        ShareHelper.shareToWeChat(activity, item(notes))
        val fallback = started()!!
        assertEquals(Intent.ACTION_CHOOSER, fallback.action)
        val send = fallback.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertNull(send.`package`)
        assertEquals(Uri.parse("content://com.bribefen.oneuifm.fileprovider/external/Download/notes.txt"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        val target = ComponentName("com.tencent.mm", "com.tencent.mm.Share")
        pm.addActivityIfNotPresent(target)
        pm.addIntentFilterForActivity(target, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("*/*")
        })
        ShareHelper.shareToWeChat(activity, item(notes))
        assertEquals(target, started()!!.component)
    }

    /**
     * A file in the app's private files dir gets no content URI, so sharing toasts and starts
     * nothing; with activity checks on and no viewer registered, opening toasts instead.
     */
    @Test fun toastsWhenNoUriOrNoApp() {
        ShareHelper.shareToSystem(activity, item(File(context.filesDir, "private.txt").apply { writeText("x") }))
        assertEquals(context.getString(R.string.share_failed), toast())
        assertNull(started())
        shadowOf(context).checkActivities(true)
        ShareHelper.openWithViewer(activity, item(notes))
        assertEquals(context.getString(R.string.no_open_app), toast())
    }
}

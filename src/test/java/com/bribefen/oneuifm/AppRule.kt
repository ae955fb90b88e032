package com.bribefen.oneuifm

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.os.Environment
import android.util.LruCache
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.bribefen.oneuifm.stubs.MediaStoreStub
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Random
import javax.imageio.ImageIO
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystemClock

/**
 * Clears what the app's objects kept from an earlier test, as a new process on a phone up for a
 * while would, grants storage permission (unless [granted] is false), registers the MediaStore
 * stand-in, runs [setup] (which lays files and may put another provider in its place), then starts
 * MainActivity. With [onTestThread] the screen's coroutines run on the test thread, at each frame,
 * as on a phone's main thread (and so does their IO); by default they go on in whichever thread
 * resumes one, such as an IO thread, which a toast after file IO cannot take.
 */
@OptIn(ExperimentalTestApi::class)
class AppRule(
    private val granted: Boolean = true,
    onTestThread: Boolean = false,
    private val setup: AppRule.() -> Unit = {},
) : TestRule {
    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        if (onTestThread) createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
        else createAndroidComposeRule<MainActivity>()
    val root: File get() = Environment.getExternalStorageDirectory()
    val context: Application get() = ApplicationProvider.getApplicationContext()
    /** The running test, for a [setup] that differs by test. */
    lateinit var test: Description
        private set

    /** A file of [size] bytes at [path] under external storage, modified [ageSeconds] ago. */
    fun file(path: String, size: Int, ageSeconds: Long = 0): File = File(root, path).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(size) { (it % 251).toByte() })
        setLastModified(System.currentTimeMillis() - ageSeconds * 1000)
    }

    /** What Environment.isExternalStorageManager() answers (all-files access); granted at start. */
    fun allFilesAccess(granted: Boolean) = shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
    )

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            test = description
            freshProcess()
            // As on a phone, the public and the app's own external directories lie under external
            // storage; isExternalStorageManager() reads the first external dir, which Robolectric leaves unset.
            ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath())
            ShadowEnvironment.addExternalDir(root.path)
            if (granted) shadowOf(context).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
            )
            MediaStoreStub.register()
            setup()
            compose.apply(base, description).evaluate()
        }
    }

    private fun freshProcess() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        field(PerformanceTier::class.java, "detected").set(null, null)
        field(RepoHolder::class.java, "snapshot").set(null, null)
        val thumbnails = Class.forName("com.bribefen.oneuifm.ui.FileThumbnailKt")
        (field(thumbnails, "thumbCache").get(null) as LruCache<*, *>).evictAll()
        (field(thumbnails, "failedIds").get(null) as MutableSet<*>).clear()
        forgetFileProviderRoots()
    }

    fun exists(text: String) = exists(hasText(text))

    private fun exists(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /** Waits until [text] is laid out somewhere in the current list, scrolling to it. */
    fun awaitText(text: String) = awaitNode(hasText(text))

    /**
     * Waits until [m] is laid out, scrolling the list item by item and starting over from the top at
     * its end (performScrollToNode never returns when scrolls wait for a frame, as they do with the
     * standard dispatcher).
     */
    private fun awaitNode(m: SemanticsMatcher) {
        var index = 0
        compose.waitUntil(10_000) {
            exists(m) || false.also {
                runCatching {
                    val list = compose.onNode(hasScrollToIndexAction())
                    val range = list.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange]
                    if (range.value() >= range.maxValue()) index = 0
                    list.performScrollToIndex(index++)
                }
            }
        }
    }

    /** Scrolls the list until the node matching [m] is wholly in view, and taps it. */
    fun tap(m: SemanticsMatcher) {
        awaitNode(m)
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(m) }
        compose.onNode(m).performClick()
    }

    /** Asserts that the nodes showing [texts] are laid out top to bottom in this order. */
    fun assertOrder(vararg texts: String) =
        assertEquals(texts.toList(), texts.sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y })
}

/** Writes a real PNG of random pixels, [width] x [height]. */
fun writePng(file: File, width: Int, height: Int): File = file.apply {
    parentFile!!.mkdirs()
    val random = Random(1)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, random.nextInt())
    ImageIO.write(image, "png", this)
}

/** FileProvider caches its roots statically, and each test has a new external storage dir. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

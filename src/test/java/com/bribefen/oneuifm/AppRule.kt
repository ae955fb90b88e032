package com.bribefen.oneuifm

import android.Manifest
import android.app.Application
import android.os.Environment
import android.util.LruCache
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.bribefen.oneuifm.stubs.MediaStoreStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Clears what the app's objects kept from an earlier test, as a new process would, grants storage
 * permission (unless [granted] is false), registers the MediaStore stand-in, runs [setup] (which
 * lays files and may put another provider in its place), then starts MainActivity.
 */
class AppRule(private val granted: Boolean = true, private val setup: AppRule.() -> Unit = {}) : TestRule {
    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()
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

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            test = description
            freshProcess()
            // As on a phone, the public and the app's own external directories lie under external storage.
            ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath())
            if (granted) shadowOf(context).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
            )
            MediaStoreStub.register()
            setup()
            compose.apply(base, description).evaluate()
        }
    }

    private fun freshProcess() {
        // A phone that has been up for a minute or more.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        field(PerformanceTier::class.java, "detected").set(null, null)
        field(RepoHolder::class.java, "snapshot").set(null, null)
        val thumbnails = Class.forName("com.bribefen.oneuifm.ui.FileThumbnailKt")
        (field(thumbnails, "thumbCache").get(null) as LruCache<*, *>).evictAll()
        (field(thumbnails, "failedIds").get(null) as MutableSet<*>).clear()
    }

    fun exists(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits until [text] is laid out somewhere in the current list, scrolling to it. */
    fun awaitText(text: String) {
        compose.waitUntil(10_000) {
            exists(text) || runCatching {
                compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
            }.isSuccess
        }
    }

    /** Scrolls the list to the node matching [m] and taps it. */
    fun tap(m: SemanticsMatcher) {
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(m) }
        compose.onNode(m).performClick()
    }

    /** Asserts that the nodes showing [texts] are laid out top to bottom in this order. */
    fun assertOrder(vararg texts: String) =
        assertEquals(texts.toList(), texts.sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y })
}

package com.bribefen.oneuifm

import android.Manifest
import android.app.Application
import android.os.Environment
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.bribefen.oneuifm.stubs.MediaStoreStub
import java.io.File
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Lays files under external storage, grants storage permission (unless [granted] is false),
 * registers the MediaStore stand-in, then starts MainActivity as the launcher would. As on a phone,
 * the public and the app's own external directories lie under external storage.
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
            ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath())
            if (granted) shadowOf(context).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
            )
            setup()
            MediaStoreStub.register()
            compose.apply(base, description).evaluate()
        }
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
}

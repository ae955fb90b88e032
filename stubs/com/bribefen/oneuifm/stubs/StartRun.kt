/*
 * What stubs/start runs: MainActivity under Robolectric on a phone-sized screen, as on a phone
 * whose external storage holds the files of -Dstart.dir, with storage permission, the MediaStore
 * stand-in, the download runner and the update server (offering the installed version, so no
 * dialog covers Home). After the first load it prints every text of Home, scrolling its list
 * through, then the bottom bar, to -Dstart.out (or stdout); given -Dstart.png (native graphics
 * only) it draws the window there. Its name matches no surefire include, so only -Dtest=StartRun
 * runs it.
 */
package com.bribefen.oneuifm.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToIndex
import com.bribefen.oneuifm.AppRule
import com.bribefen.oneuifm.RepoHolder
import java.io.File
import java.io.PrintStream
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [DownloadRunner::class])
class StartRun {
    private val server = UpdateServer(versionCode = 1)

    @get:Rule val app = AppRule {
        // Native graphics must first load on this thread: loaded first by a worker decoding a
        // thumbnail, it aborts the process (JniConstants: Class not found: java/nio/FloatBuffer).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).recycle()
        val dir = File(System.getProperty("start.dir")!!)
        dir.walkTopDown().forEach { f ->
            val to = File(root, f.relativeTo(dir).path)
            if (f.isDirectory) to.mkdirs() else f.copyTo(to, overwrite = true).setLastModified(f.lastModified())
        }
        server.start().pointAppAt(context)
    }

    @After fun stopServer() = server.stop()

    private fun nodes(key: SemanticsMatcher) = app.compose.onAllNodes(key).fetchSemanticsNodes()

    private fun textOf(node: SemanticsNode) = node.config[SemanticsProperties.Text].joinToString("  ")

    @Test fun run() {
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        app.compose.waitUntil(60_000) {
            RepoHolder.cachedSnapshot() != null && nodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).isEmpty()
        }
        app.compose.waitForIdle()
        val list = app.compose.onNode(hasScrollAction())
        val area = list.fetchSemanticsNode().boundsInRoot
        // Steps through the lazy list item by item; a text is printed once, when first fully inside it.
        val seen = HashSet<Pair<Int, String>>()
        val out = System.getProperty("start.out")?.let { PrintStream(it, "UTF-8") } ?: System.out
        out.println("Home:")
        var index = 0
        do {
            nodes(texts).filter { n -> n.boundsInRoot.let { it.top >= area.top && it.bottom <= area.bottom && it.height > 0 } }
                .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
                .forEach { if (seen.add(it.id to textOf(it))) out.println("  " + textOf(it)) }
        } while (runCatching { list.performScrollToIndex(++index) }.isSuccess)
        out.println("Bottom bar: " + nodes(texts).filter { it.boundsInRoot.top >= area.bottom && it.boundsInRoot.height > 0 }
            .sortedBy { it.boundsInRoot.left }.joinToString(" | ") { textOf(it) + if (it.config.getOrNull(SemanticsProperties.Selected) == true) " (selected)" else "" })

        System.getProperty("start.png")?.let { path ->
            list.performScrollToIndex(0)
            app.compose.waitForIdle()
            val view = app.compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            out.println("Picture: $path")
        }
        out.flush()
    }
}

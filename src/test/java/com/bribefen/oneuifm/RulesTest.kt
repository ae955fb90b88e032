/*
 * Tests FileRepository's rules and the search and download filters directly, without the UI. Each
 * case builds rows through item(), which fills the relative path, bucket and absolute path the way
 * the media provider would, with ages counted in seconds before a fixed now. Robolectric shadows
 * supply installed packages, usage events and the uptime clock, and MediaStoreStub supplies a
 * media provider over real files for the scan test.
 */
package com.bribefen.oneuifm

import android.app.Application
import android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED
import android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED
import android.app.usage.UsageStatsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.bribefen.oneuifm.stubs.MediaStoreStub
import com.bribefen.oneuifm.ui.downloadFiles
import com.bribefen.oneuifm.ui.searchFiles
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val repo by lazy { FileRepository(context) }
    /**
     * Read once per test, so the ages set in item() and lay() share one reference time.
     */
    private val now = System.currentTimeMillis()
    private var id = 0L

    /** A file [age] s old in the folder [rel] (null: no relative path column). */
    private fun item(name: String, rel: String?, size: Long = 4096, owner: String? = null, age: Long = 0, abs: String = "/storage/emulated/0/${rel.orEmpty()}$name") =
        FileItem(++id, name, rel ?: abs, size, now, now - age * 1000, null, owner, rel, rel?.trimEnd('/')?.substringAfterLast('/'), abs)

    @Test fun junkIsDotNamedTinyOrUnderAJunkFolder() {
        // Junk by a dot name, by a size under 512 bytes, or by a junk folder in the relative path
        // (any case) or only in the absolute path.
        val junk = listOf(
            item(".nomedia", "DCIM/"), item("a.jpg", "DCIM/", size = 511), item("a.jpg", "Android/Data/x/"),
            item("a.log", null, abs = "/storage/emulated/0/MIUI/debug_log/a.log"), item("a.jpg", "x/", abs = "/y/Tencent/MicroMsg/a.jpg"),
        )
        // Kept: exactly 512 bytes passes, and a folder or file name that merely contains log is
        // not a junk folder.
        val kept = listOf(item("a.jpg", "DCIM/", size = 512), item("a.txt", "Pictures/logbook/"), item("catalog.txt", "Documents/"))
        assertEquals(junk.map { true } + kept.map { false }, (junk + kept).map(repo::isJunkFile))
    }

    @Test fun ownerIsTheColumnThenAPackageInTheNameThenAPathKeyword() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.gallery"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.gallery"; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        // The owner column wins for a non-system app. A system app's column gives way to a package
        // named inside the file name, or else to the path. Among path keywords the first in the
        // table wins, and unknown comes back when none matches.
        val owners = mapOf(
            item("a.jpg", "Pictures/", owner = "com.example.app") to "com.example.app",
            item("a.jpg", "DCIM/Camera/", owner = "com.android.gallery") to "camera", // a system app gives way
            item("IMG-3_com.xingin.xhs.jpg", "Pictures/", owner = "com.android.gallery") to "com.xingin.xhs",
            item("qq.jpg", "Pictures/WeiXin/") to "com.tencent.mm", // the table's first keyword wins
            item("a.png", "DCIM/Screenshots/") to "camera",
            item("a.apk", "Download/") to "downloads",
            item("a.jpg", "Bluetooth/") to "bluetooth",
            item("a.png", "Pictures/Screenshots/") to "screenshots",
            item("a.mp3", "Music/") to "unknown",
        )
        assertEquals(owners.values.toList(), owners.keys.map(repo::normalizeOwner))
    }

    @Test fun groupsAreCuratedAppsThenDownloadsThenAppsByLaunchesThenSourcesBySize() {
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        fun launch(pkg: String, times: Int, type: Int = ACTIVITY_RESUMED) = repeat(times) { usage.addEvent(pkg, now - 1000L * (it + 1), type) }
        // Only ACTIVITY_RESUMED events count as launches: 2 and 1 for the two curated packages, 1
        // for example.a, and 0 for example.b, whose three events are pauses.
        launch("com.sina.weibo", 2); launch("com.tencent.mm", 1); launch("com.example.a", 1); launch("com.example.b", 3, ACTIVITY_PAUSED)
        val files = listOf("Pictures/WeiXin/", "Pictures/WeiXin/", "Pictures/weibo/", "Download/", "Download/", "Download/", "Download/", "DCIM/", "Music/", "Music/")
            .mapIndexed { i, rel -> item("$i.jpg", rel) } +
            listOf("b", "b", "a").map { item("$it.jpg", "Pictures/", owner = "com.example.$it") }
        val groups = runBlocking { repo.getFilesByApps(files) }
        // Curated apps by launches (2 before 1), then 下载内容, then owner apps by launches (a before
        // b), then the rest by size: 其他文件 holds two 4096-byte Music files (8192 bytes), ahead of
        // 相机's 4096.
        assertEquals(listOf("微博", "微信", "下载内容", "a", "b", "其他文件", "相机"), groups.map { it.appName })
        assertEquals(listOf(1, 2, 4, 1, 2, 2, 1), groups.map { it.files.size })
    }

    @Test fun sizesUseBinaryUnitsWithOneDecimal() {
        // Negative sizes read as 0 B; each unit is 1024 of the one below, and TB is the last, so
        // 2048 TB stays in TB.
        val sizes = mapOf(-5L to "0 B", 0L to "0 B", 1023L to "1023 B", 1024L to "1.0 KB", 1536L to "1.5 KB", (5L shl 20) to "5.0 MB", (3L shl 40) to "3.0 TB", (2048L shl 40) to "2048.0 TB")
        assertEquals(sizes.values.toList(), sizes.keys.map(repo::formatSize))
    }

    @Test fun snapshotRoundTripsAndIsWrittenAtMostOncePerMinute() {
        val a = item("a.jpg", "DCIM/", owner = "com.x").copy(mimeType = "image/jpeg")
        val b = FileItem(7, "b.txt", "/sdcard/b.txt", 900, 5, 6, null, null, null, null, "/sdcard/b.txt")
        // A phone up for a minute or more: the first write is not throttled.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // Junk is dropped before writing, so .nomedia is not read back.
        repo.persistSnapshot(listOf(a, b, item(".nomedia", "DCIM/")))
        assertEquals(listOf(a, b), repo.readDiskSnapshot())
        // Less than a minute after the last write, so this write and the one at 59,999 ms are
        // ignored.
        repo.persistSnapshot(listOf(b))
        ShadowSystemClock.advanceBy(Duration.ofMillis(59_999))
        repo.persistSnapshot(listOf(b))
        assertEquals(listOf(a, b), repo.readDiskSnapshot())
        // At exactly 60,000 ms after the last accepted write, the next write goes through.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        repo.persistSnapshot(listOf(b))
        assertEquals(listOf(b), repo.readDiskSnapshot())
        // An empty list, a row missing fields and cut-off JSON all read as no snapshot.
        for (broken in listOf("[]", """[{"i":1}]""", "{")) {
            File(context.cacheDir, "snapshot.json").writeText(broken)
            assertNull(repo.readDiskSnapshot())
        }
    }

    @Test fun scanKeepsTheNewestNAfterLeavingJunkOut() {
        MediaStoreStub.register()
        fun lay(path: String, size: Int, age: Long) = File(Environment.getExternalStorageDirectory(), path)
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)); setLastModified(now - age * 1000) }
        listOf("e" to 50L, "a" to 10L, "d" to 40L, "b" to 20L, "c" to 30L).forEach { (n, age) -> lay("Pictures/$n.jpg", 1024, age) }
        // The newest files of all, yet left out before the limit applies: one has a dot name and
        // one is 10 bytes.
        lay(".new.jpg", 1024, 0); lay("tiny.jpg", 10, 0)
        // Sorted newest first, then cut: a limit of 3 keeps a, b and c, 10 keeps all five, and 0
        // keeps none.
        assertEquals(listOf("a.jpg", "b.jpg", "c.jpg"), repo.queryAllFilesInternal(3).map { it.name })
        assertEquals(listOf("a.jpg", "b.jpg", "c.jpg", "d.jpg", "e.jpg"), repo.queryAllFilesInternal(10).map { it.name })
        assertEquals(emptyList<FileItem>(), repo.queryAllFilesInternal(0))
    }

    @Test fun categoryFollowsTheMimeTypeThenTheExtension() {
        // A MIME type that names a category decides, even against the extension (image/png on .apk
        // is an image), except that application/zip on .apk counts as APK. With no MIME type, the
        // extension decides in any case; tar.gz is an archive, and a bare apk has no extension.
        val cases = mapOf(
            FileCategory.IMAGE to listOf("image/heic" to "a", null to "a.JPG", "image/png" to "a.apk"),
            FileCategory.VIDEO to listOf("video/mp4" to "a", null to "a.mkv"),
            FileCategory.AUDIO to listOf("audio/mpeg" to "a", null to "a.amr"),
            FileCategory.APK to listOf("application/vnd.android.package-archive" to "a", "application/zip" to "a.apk", null to "a.APK"),
            FileCategory.ARCHIVE to listOf("application/zip" to "a", null to "a.tar.gz"),
            FileCategory.DOCUMENT to listOf("application/pdf" to "a", "text/plain" to "a", null to "a.md"),
            FileCategory.OTHER to listOf(null to "a.bin", "application/octet-stream" to "a", null to "apk"),
        )
        for ((category, files) in cases) for ((mime, name) in files)
            assertEquals("$mime $name", category, FileItem(0, name, "", 1, 0, 0, mime, null, null, null, "").category)
    }

    @Test fun searchKeepsNamesContainingTheQueryIgnoringCase() {
        val files = listOf(item("IMG_1.jpg", "DCIM/"), item("img_2.png", "DCIM/"), item("notes.txt", "Documents/"))
        // Matches anywhere in the name, ignoring case; an empty query keeps every file.
        assertEquals(files.take(2), searchFiles(files, "Img"))
        assertEquals(files, searchFiles(files, ""))
        assertEquals(emptyList<FileItem>(), searchFiles(files, "zzz"))
    }

    @Test fun downloadsAreTheDownloadFolderAndBelowIt() {
        // Inside: a relative path starting with Download/ in any case, or no relative path but an
        // absolute path in the Download folder.
        val inside = listOf(item("a", "Download/"), item("b", "download/sub/"), item("c", null, abs = "/storage/emulated/0/Download/c"))
        // Outside: Download deeper in the tree, the Downloads folder, an empty path, and a null
        // one whose absolute path is at the storage root.
        val outside = listOf(item("d", "Pictures/Download/"), item("e", "Downloads/"), item("f", ""), item("g", null))
        assertEquals(inside, downloadFiles(outside + inside))
    }
}

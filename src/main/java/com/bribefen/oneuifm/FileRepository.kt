/*
 * Scans the MediaStore file table into FileItem lists, drops junk entries, caches the list as a
 * JSON file, and groups files by the app that owns them. queryAllFilesInternal keeps the newest N
 * rows in a min-heap. loadAllFiles, getRecentFiles, getFilesByCategory and getFilesByApps then
 * filter and sort that list again, or work on a caller-supplied snapshot so the scan is skipped.
 * App grouping reads appInfoCache, which is built lazily from installed packages and also sets
 * thirdPartyAppCount for isAppListRestricted. normalizeOwner assigns every file an owner package
 * or a dotless pseudo source, and sortGroupsByLaunchFrequency orders the groups using usage-stats
 * launch counts cached for five minutes.
 */
package com.bribefen.oneuifm

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import java.util.HashMap
import java.util.PriorityQueue
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both the app metadata cache and the launch-count cache belong to the instance, so each new
 * repository scans the installed packages again the first time it needs them.
 */
class FileRepository(private val context: Context) {

    private val pm = context.packageManager
    /**
     * OWNER_PACKAGE_NAME and RELATIVE_PATH exist from API 29, so this flag gates both the
     * projection and the column-index lookup.
     */
    private val hasOwnerColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * name falls back to the package name when the label cannot be loaded, and isSystem comes from
     * FLAG_SYSTEM.
     */
    data class AppMeta(val name: String, val icon: Drawable?, val isSystem: Boolean)

    /**
     * Built on first access from normalizeOwner, resolveParsedOwner or getFilesByApps, on the
     * calling thread; Kotlin's default lazy is synchronized, so the build runs once.
     */
    private val appInfoCache: Map<String, AppMeta> by lazy { buildAppInfoCache() }
    /**
     * -1 means the cache has not been built yet; isAppListRestricted checks the range 0..19, so -1
     * never counts as restricted.
     */
    var thirdPartyAppCount: Int = -1
        private set

    // 路径中包含这些片段的文件视为垃圾/缓存文件
    private val junkPathSegments: List<String> = listOf(
        "/android/data/", "/android/obb/", "/miui-debug/",
        "/miui/debug_log/", "/miui/logs/", "/debug_log/", "/debuglog/", "/logs/", "/log/", "/dump/",
        "modemdump", "/dumps/", "/.thumbnails/", "/.trash", "/.cache/", "/nocache/", "/tencent/micromsg/",
        "/huawei/", "/hwbookmark/"
    )

    private fun buildAppInfoCache(): Map<String, AppMeta> {
        val map = HashMap<String, AppMeta>()
        // If listing packages fails, the list is empty, the count becomes 0 and every cache lookup
        // misses; isAppListRestricted then returns true.
        val installed = try {
            @Suppress("DEPRECATION")
            pm.getInstalledPackages(0)
        } catch (_: Exception) {
            emptyList()
        }
        // A package with no applicationInfo counts as third-party. Example: 30 packages, 25 of
        // them flagged FLAG_SYSTEM, gives 5, which is below 20.
        thirdPartyAppCount = installed.count { pkg ->
            val ai = pkg.applicationInfo
            ai == null || (ai.flags and ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM
        }
        for (pkg in installed) {
            // Entries with no package name are skipped, since the map is keyed by it.
            val pkgName = pkg.packageName ?: continue
            val ai = pkg.applicationInfo
            val system = ai != null && (ai.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
            // A null label or a failed load both fall back to the package name, so name is never
            // null.
            val name = try { ai?.loadLabel(pm)?.toString() ?: pkgName } catch (_: Exception) { pkgName }
            val icon = try { ai?.loadIcon(pm) } catch (_: Exception) { null }
            map[pkgName] = AppMeta(name, icon, system)
        }
        return map
    }

    /**
     * Opens this app's own settings details page; FLAG_ACTIVITY_NEW_TASK lets it start from a
     * non-activity context.
     */
    fun appDetailsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // 按需查询列，避免 SELECT *
    private fun projection(): Array<String> {
        // Only the columns readFileItem reads are requested; on API 29+ the owner and
        // relative-path columns are added before DATA.
        val cols = mutableListOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        )
        if (hasOwnerColumn) {
            cols.add(MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME)
            cols.add(MediaStore.Files.FileColumns.RELATIVE_PATH)
        }
        cols.add(MediaStore.Files.FileColumns.DATA)
        return cols.toTypedArray()
    }

    /** Cursor 列索引，缺失的列为 -1 */
    private data class ColIdx(
        val id: Int, val name: Int, val size: Int,
        val dateAdded: Int, val dateModified: Int, val mime: Int,
        val bucket: Int, val owner: Int, val relative: Int, val data: Int
    )

    /**
     * Missing columns map to -1 instead of throwing, and every reader below checks for a negative
     * index before touching the cursor.
     */
    private fun Cursor.colIdx(): ColIdx {
        fun ci(n: String): Int = try { getColumnIndexOrThrow(n) } catch (_: Exception) { -1 }
        return ColIdx(
            id = ci(MediaStore.Files.FileColumns._ID),
            name = ci(MediaStore.Files.FileColumns.DISPLAY_NAME),
            size = ci(MediaStore.Files.FileColumns.SIZE),
            dateAdded = ci(MediaStore.Files.FileColumns.DATE_ADDED),
            dateModified = ci(MediaStore.Files.FileColumns.DATE_MODIFIED),
            mime = ci(MediaStore.Files.FileColumns.MIME_TYPE),
            bucket = ci(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME),
            owner = if (hasOwnerColumn) ci(MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME) else -1,
            relative = if (hasOwnerColumn) ci(MediaStore.Files.FileColumns.RELATIVE_PATH) else -1,
            data = ci(MediaStore.Files.FileColumns.DATA)
        )
    }

    /**
     * Yields "" both for a missing column and for a null value, so name and data are never null.
     */
    private fun Cursor.str(idx: Int): String =
        if (idx >= 0) getString(idx) ?: "" else ""

    private fun Cursor.nullableStr(idx: Int): String? =
        if (idx >= 0) getString(idx) else null

    /**
     * Called once per row; the column lookup is repeated for every row because colIdx runs inside.
     */
    private fun Cursor.readFileItem(): FileItem {
        val cols = colIdx()
        val name = str(cols.name)
        val data = str(cols.data)
        // On API 29+ with the column present, path holds the relative path; otherwise it holds the
        // absolute DATA path, so the meaning of path differs by OS version.
        val relative = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cols.relative >= 0)
            getString(cols.relative) ?: "" else data
        // MediaStore stores these times in seconds, and they are multiplied by 1000 to get
        // milliseconds: 1000 s becomes 1,000,000 ms. Missing columns give 0.
        val dateAdded = if (cols.dateAdded >= 0) getLong(cols.dateAdded) else 0L
        val dateModified = if (cols.dateModified >= 0) getLong(cols.dateModified) else 0L
        return FileItem(
            id = if (cols.id >= 0) getLong(cols.id) else 0L,
            name = name,
            path = relative,
            size = if (cols.size >= 0) getLong(cols.size) else 0L,
            dateAdded = dateAdded * 1000,
            dateModified = dateModified * 1000,
            mimeType = nullableStr(cols.mime),
            ownerPackage = nullableStr(cols.owner),
            relativePath = nullableStr(cols.relative),
            bucketName = nullableStr(cols.bucket),
            absolutePath = data
        )
    }

    /** 按 dateModified 升序的比较器 */
    private fun modifiedComparator(): Comparator<FileItem> =
        Comparator { a, b -> a.dateModified.compareTo(b.dateModified) }

    /**
     * 全量扫描，按 dateModified 降序收集至多 [limit] 条，**不保留整库在内存**。
     */
    internal fun queryAllFilesInternal(limit: Int = PerformanceTier.snapshotLimit): List<FileItem> {
        // min-heap：堆顶 = 最小 dateModified；满了就替换堆顶，始终保留 Top-limit 最新文件。
        // 外层 try 兜住查询与 Cursor.close() 的异常，已收集的结果照常返回。
        val minHeap = PriorityQueue(max(limit, 1), modifiedComparator())
        // PriorityQueue rejects an initial capacity below 1, hence max(limit, 1). With limit 0,
        // peek() on the empty heap hits !!, the catch below takes it, and the result is empty.
        try {
            val cursor = context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection(), null, null, null
            )
            cursor?.use {
                while (it.moveToNext()) {
                    val f = it.readFileItem()
                    // The filters run before the heap, so rejected rows never take up a slot.
                    if (f.name.isBlank() || f.size <= 0L || isJunkFile(f)) continue
                    // Example with limit 3 and heap dates 10, 20, 30: a row dated 25 beats the top
                    // (10), so 10 is polled and the heap becomes 20, 25, 30. A row dated 15 is
                    // dropped. A tie with the top is also dropped, so the earlier row wins.
                    if (minHeap.size < limit) {
                        minHeap.add(f)
                    } else if (f.dateModified > minHeap.peek()!!.dateModified) {
                        minHeap.poll()
                        minHeap.add(f)
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // The heap's iteration order is unsorted, so the list is sorted newest-first here.
        return minHeap.toList().sortedByDescending { it.dateModified }
    }

    /** suspend 版：在 IO 线程扫描并过滤垃圾 */
    suspend fun loadAllFiles(limit: Int = PerformanceTier.snapshotLimit): List<FileItem> =
        withContext(Dispatchers.IO) {
            // These filters repeat the ones inside the scan, so they do not change the set; the
            // sort keeps the order stable for callers.
            queryAllFilesInternal(limit)
                .filter { it.name.isNotBlank() && it.size > 0L && !isJunkFile(it) }
                .sortedByDescending { it.dateModified }
        }

    /**
     * A file is junk if its name starts with a dot, it is under 512 bytes, or its path contains
     * any entry of junkPathSegments.
     */
    internal fun isJunkFile(f: FileItem): Boolean {
        val name = f.name
        if (name.startsWith(".")) return true
        if (f.size < 512L) return true
        // The absolute and relative paths are joined and lowercased, and the segment list is
        // lowercase, so matching ignores case. Example: ".../Android/Data/x/a.jpg" contains
        // "/android/data/" and is junk.
        val path = (f.absolutePath + "/" + (f.relativePath ?: "")).lowercase()
        return junkPathSegments.any { path.contains(it) }
    }

    /**
     * 持久化快照到 cacheDir，供 readDiskSnapshot 读取。
     * 60s 内只写一次；先写 temp 文件再 rename。
     */
    private val snapshotFile get() = File(context.cacheDir, "snapshot.json")
    /**
     * The temp file sits next to the target in cacheDir, so renameTo moves it within one
     * directory.
     */
    private val snapshotTmpFile get() = File(context.cacheDir, "snapshot.tmp.json")
    /**
     * Holds elapsedRealtime milliseconds; 0 lets the first call write unless less than 60 s have
     * passed since boot.
     */
    private var lastPersistAt = 0L

    /**
     * Only the throttle check and the timestamp update are under this lock; building the JSON and
     * writing the files happen outside it.
     */
    private val snapshotPersistLock = Any()

    /**
     * Each FileItem is stored with short keys. Null strings become "", and readDiskSnapshot turns
     * them back into null.
     */
    fun persistSnapshot(files: List<FileItem>) {
        try {
            synchronized(snapshotPersistLock) {
                val now = SystemClock.elapsedRealtime()
                // This return leaves persistSnapshot itself. The timestamp is set before writing,
                // so a write that later fails still blocks calls for the next 60 s.
                if (now - lastPersistAt < 60_000L) return  // 节流：至少间隔 60s
                lastPersistAt = now
            }
            val arr = JSONArray()
            for (f in files) {
                arr.put(
                    JSONObject()
                        .put("i", f.id).put("n", f.name).put("p", f.path)
                        .put("s", f.size).put("da", f.dateAdded).put("dm", f.dateModified)
                        .put("m", f.mimeType ?: "")
                        .put("o", f.ownerPackage ?: "")
                        .put("r", f.relativePath ?: "")
                        .put("b", f.bucketName ?: "")
                        .put("a", f.absolutePath)
                )
            }
            // The full JSON goes to the temp file first, so the target is only ever replaced by a
            // complete document.
            snapshotTmpFile.writeText(arr.toString())
            // 先删旧文件，再 rename。
            if (snapshotFile.exists()) snapshotFile.delete()
            // renameTo reports failure by returning false, not by throwing; the fallback writes
            // the same text directly and then removes the temp file.
            if (!snapshotTmpFile.renameTo(snapshotFile)) {
                // rename 失败时降级：直接写目标文件，并删除 temp 文件
                snapshotFile.writeText(arr.toString())
                snapshotTmpFile.delete()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Returns null when the file is missing or empty, or when parsing fails: getLong and getString
     * throw on a missing key and the catch turns that into null. Key "a" uses optString, so an
     * entry without it gets "".
     */
    fun readDiskSnapshot(): List<FileItem>? {
        return try {
            if (!snapshotFile.exists()) return null
            val arr = JSONArray(snapshotFile.readText())
            // An empty array is treated as no snapshot, so callers fall back to a live scan rather
            // than showing nothing.
            if (arr.length() == 0) return null
            val out = ArrayList<FileItem>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    FileItem(
                        o.getLong("i"), o.getString("n"), o.getString("p"),
                        o.getLong("s"), o.getLong("da"), o.getLong("dm"),
                        o.getString("m").ifEmpty { null },
                        o.getString("o").ifEmpty { null },
                        o.getString("r").ifEmpty { null },
                        o.getString("b").ifEmpty { null },
                        o.optString("a")
                    )
                )
            }
            // Filters are applied again on read so the result matches a live scan, even for
            // entries stored before these rules existed.
            out.filter { it.name.isNotBlank() && it.size > 0L && !isJunkFile(it) }
        } catch (_: Throwable) {
            null
        }
    }

    // ── 最近 ──────────────────────────────────────────────

    /**
     * 最近文件：优先使用传入的 snapshot，否则扫描 limit*4 条；
     * 过滤垃圾后按 dateModified 降序取前 [limit] 条。
     */
    suspend fun getRecentFiles(limit: Int = 150, snapshot: List<FileItem>? = null): List<FileItem> =
        withContext(Dispatchers.IO) {
            // Without a snapshot, limit * 4 newest rows are scanned (150 gives 600); the scan
            // already applies the same filters, and take keeps the newest limit.
            val source = snapshot ?: queryAllFilesInternal(limit * 4)
            source
                .filter { it.name.isNotBlank() && it.size > 0L && !isJunkFile(it) }
                .sortedByDescending { it.dateModified }
                .take(limit)
        }

    suspend fun getFilesByCategory(
        category: FileCategory,
        limit: Int = 200,
        snapshot: List<FileItem>? = null
    ): List<FileItem> = withContext(Dispatchers.IO) {
        // The scan keeps only the 4000 newest files before the category filter, so a category
        // whose files are all older than those gets an empty list.
        val source = snapshot ?: queryAllFilesInternal(4000)
        source
            .filter { it.name.isNotBlank() && it.size > 0L && !isJunkFile(it) }
            .filter { it.category == category }
            .sortedByDescending { it.dateModified }
            .take(limit)
    }

    // ── 应用分组 ──────────────────────────────────────────

    /**
     * 返回 App 维度分组：包名 + 名称 + icon + files；
     * 无可靠包名 → 归并到相机/下载/蓝牙等来源；不在应用缓存中的包名单独查询名称，查不到则用友好名。
     * 传入 snapshot 时直接在其上做内存分组，省一次 MediaStore 全表扫描。
     */
    suspend fun getFilesByApps(snapshot: List<FileItem>? = null): List<AppFileGroup> =
        withContext(Dispatchers.IO) {
            // 无 snapshot 时扫描 Top-N；queryAllFilesInternal 本身限 snapshotLimit 条
            val all = (snapshot ?: queryAllFilesInternal())
                .filter { it.name.isNotBlank() && it.size > 0L && !isJunkFile(it) }
            // Reading the cache here may build it on the IO thread if no earlier call has done so.
            val cache = appInfoCache
            val byOwner = HashMap<String, MutableList<FileItem>>()
            // Each file lands in exactly one bucket, keyed by a package name or one of the
            // pseudoSources labels.
            for (f in all) {
                val owner = normalizeOwner(f)
                byOwner.getOrPut(owner) { mutableListOf() }.add(f)
            }

            // 1) 有包名的 App 分组
            val out = mutableListOf<AppFileGroup>()
            // Step 1 covers only cached packages that own files, system apps included; the final
            // sort decides the order, not map iteration.
            for ((pkg, meta) in cache) {
                val files = byOwner[pkg] ?: continue
                out.add(
                    AppFileGroup(
                        packageName = pkg,
                        appName = meta.name,
                        icon = meta.icon,
                        files = files.sortedByDescending { it.dateModified },
                        isSystemApp = meta.isSystem,
                        iconBitmap = convertAppIcon(meta.icon),
                    )
                )
            }
            // 2) 不在 appInfoCache 中的包名 → 单包查询名称与图标
            val cachedPkgs = out.mapTo(HashSet()) { it.packageName }
            // Owners that are neither pseudo sources nor in the cache include owner packages the
            // package manager does not list and packages taken from pathPackageMap or from file
            // names.
            for ((owner, files) in byOwner) {
                if (owner in pseudoSources()) continue
                if (owner in cachedPkgs) continue
                val (name, icon) = resolveExternalAppMeta(owner)
                out.add(
                    AppFileGroup(
                        packageName = owner,
                        appName = name,
                        icon = icon,
                        files = files.sortedByDescending { it.dateModified },
                        isSystemApp = false,
                        iconBitmap = convertAppIcon(icon),
                    )
                )
            }
            // 3) 虚拟来源：相机/下载/其他…（无图标）
            for (src in pseudoSources()) {
                // A pseudo source joins an existing group whose appName equals its display label.
                // For example, an installed app whose label is also "相机" would take in the camera
                // files.
                val files = byOwner[src] ?: continue
                val name = displayNameForPackage(src)
                val existingIdx = out.indexOfFirst { it.appName == name }
                if (existingIdx >= 0) {
                    val merged = out[existingIdx].copy(
                        files = (out[existingIdx].files + files).sortedByDescending { it.dateModified }
                    )
                    out[existingIdx] = merged
                } else {
                    out.add(
                        AppFileGroup(
                            packageName = src,
                            appName = name,
                            icon = null,
                            files = files.sortedByDescending { it.dateModified },
                            isSystemApp = false
                        )
                    )
                }
            }
            // 按启动次数降序——高频 App 置顶
            sortGroupsByLaunchFrequency(out)
        }

    /** 应用图标转为 48dp（限制在 96..192px，且不超过性能档上限）的 ImageBitmap；失败返回 null */
    private fun convertAppIcon(icon: Drawable?): ImageBitmap? = try {
        // The size is 48 dp in pixels, clamped to 96..192 and then capped by
        // PerformanceTier.sourceIconCapPx. Example: density 2.75 gives 132; density 1.5 gives 72,
        // which is raised to 96.
        val sizePx = minOf(
            (48f * context.resources.displayMetrics.density).toInt().coerceIn(96, 192),
            PerformanceTier.sourceIconCapPx
        )
        // A null icon gives a null bitmap; errors from drawing are caught below.
        icon?.toBitmap(sizePx, sizePx)?.asImageBitmap()
    } catch (_: Throwable) {
        null
    }

    /**
     * 排序：精选高频 App（启动次数降序）→ 下载 → 其余 App（启动次数降序）
     * → 其余虚拟来源（文件数降序）。启动次数相同时按文件数，再按包名。
     */
    private fun sortGroupsByLaunchFrequency(groups: List<AppFileGroup>): List<AppFileGroup> {
        // Counts come from getLaunchCounts without force, so a cached map up to five minutes old
        // is used.
        val launch = getLaunchCounts()  // pkg → 启动次数
        fun List<AppFileGroup>.byLaunchDesc(): List<AppFileGroup> =
            this.sortedWith(
                compareByDescending<AppFileGroup> { launch[it.packageName] ?: 0 }
                    .thenByDescending { it.files.size }
                    .thenBy { it.packageName }
            )

        // Curated packages all contain a dot, so they never reach the two dotless buckets.
        val head = groups.filter { it.packageName in curatedHighFrequency }.byLaunchDesc()
        // Takes only the group whose package is exactly "downloads".
        val downloadHead = groups.filter { it.packageName.contains('.').not() && it.packageName == "downloads" }
        // Package names that contain a dot, that is real packages outside the curated set.
        val restApps = groups
            .filter { it.packageName.contains('.') && it.packageName !in curatedHighFrequency }
            .byLaunchDesc()
        // Remaining dotless names are pseudo sources other than downloads, ordered by file count
        // alone.
        val restPseudo = groups.filter { it.packageName.contains('.').not() && it.packageName != "downloads" }
            .sortedByDescending { it.files.size }
        // The four buckets split by curated membership and by whether the name contains a dot, so
        // every group appears exactly once. Example: a curated app, then "downloads", then other
        // apps, then "camera".
        return head + downloadHead + restApps + restPseudo
    }

    /** 启动次数缓存：(写入时间, pkg → count) */
    @Volatile private var launchCountsCache: Pair<Long, Map<String, Int>>? = null

    /**
     * Only MODE_ALLOWED counts. MODE_DEFAULT, a missing service (mode null) or any exception all
     * return false.
     */
    fun hasUsageAccess(): Boolean = try {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as? android.app.AppOpsManager
        // API 29+ uses unsafeCheckOpNoThrow; older versions use the deprecated checkOpNoThrow with
        // the same arguments.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops?.unsafeCheckOpNoThrow(
                android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.packageName
            )
        } else {
            @Suppress("DEPRECATION")
            ops?.checkOpNoThrow(
                android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.packageName
            )
        }
        mode == android.app.AppOpsManager.MODE_ALLOWED
    } catch (_: Throwable) { false }

    /**
     * Opens the system usage-access list; getLaunchCounts only gets events after the user grants
     * access there.
     */
    fun usageAccessIntent(): Intent =
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * 查询过去 30 天内各 App 的启动次数，返回 pkg → count；拿不到 UsageStatsManager 时返回空 map。
     * 结果缓存 5 分钟，[force] 为 true 时强制刷新。
     */
    fun getLaunchCounts(force: Boolean = false): Map<String, Int> {
        // A map younger than five minutes is returned unless force is set; the timestamp is
        // wall-clock time.
        launchCountsCache?.let { (t, m) ->
            if (!force && System.currentTimeMillis() - t < 5 * 60_000) return m
        }
        // A missing service returns emptyMap without caching, so the next call tries again. Any
        // other failure caches whatever was counted so far.
        val result = HashMap<String, Int>()
        try {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE)
                as? android.app.usage.UsageStatsManager ?: return emptyMap()
            val now = System.currentTimeMillis()
            // 30 × 24 × 3,600,000 = 2,592,000,000 ms, which exceeds Int.MAX_VALUE; the 30L keeps
            // the product a Long.
            val lookback = 30L * 24 * 3600_000L  // 30 天
            val events = usm.queryEvents(now - lookback, now)
            // One Event object is reused and refilled by getNextEvent, so no object is allocated
            // per event.
            val ev = android.app.usage.UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(ev)
                // Only ACTIVITY_RESUMED events are counted, so every return to the foreground adds
                // one launch.
                if (ev.eventType != android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED) continue
                val pkg = ev.packageName ?: continue
                result[pkg] = (result[pkg] ?: 0) + 1
            }
        } catch (_: Throwable) { }
        launchCountsCache = System.currentTimeMillis() to result
        return result
    }

    /**
     * These labels contain no dot, and sortGroupsByLaunchFrequency relies on that to tell them
     * apart from package names.
     */
    private fun pseudoSources(): List<String> = listOf(
        "camera", "downloads", "bluetooth", "screenshots", "unknown"
    )

    /**
     * Runs a full getFilesByApps without a snapshot and returns a list of at most one group, or an
     * empty list if no group has that package.
     */
    suspend fun getFilesForPackage(packageName: String): List<AppFileGroup> =
        withContext(Dispatchers.IO) {
            getFilesByApps().firstOrNull { it.packageName == packageName }.toListOrEmpty()
        }

    private fun AppFileGroup?.toListOrEmpty(): List<AppFileGroup> = this?.let { listOf(it) } ?: emptyList()

    /**
     * Order of checks: the owner column (unless it names a cached system app), then a package
     * parsed from the file name, then the pathPackageMap keywords, then generic folder words, then
     * "unknown". Example: "photo-3_com.example.app.jpg" yields the candidate "com.example.app".
     */
    internal fun normalizeOwner(f: FileItem): String {
        val ownerPkg = f.ownerPackage?.takeIf { it.isNotBlank() }
        if (ownerPkg != null) {
            // An owner missing from the cache, such as one the package manager does not return, is
            // still used as is.
            val inCache = appInfoCache[ownerPkg]
            if (inCache == null || !inCache.isSystem) return ownerPkg
        }
        // OWNER_PACKAGE_NAME 为空或属于系统 App 时，从文件名后缀（-数字_包名.扩展名）解析包名。
        miuiOwnerSuffixRegex.find(f.name)?.let { m ->
            resolveParsedOwner(m.groupValues[1])?.let { return it }
        }
        // 再退到相对路径/相册名/文件名关键字。
        val fullPath = buildString {
            // The relative path, album name and file name are joined with "/" and lowercased, so a
            // keyword can match in any of the three.
            append(f.relativePath ?: "")
            append("/"); append(f.bucketName ?: "")
            append("/"); append(f.name)
        }.lowercase()
        // The first key in table order wins, even when a later, longer key would also match the
        // same text.
        for ((key, pkg) in pathPackageMap) {
            if (fullPath.contains(key)) return pkg
        }
        // Checked in order camera, downloads, bluetooth, screenshots. Example:
        // "dcim/screenshots/x.png" contains "dcim" and becomes camera, not screenshots.
        if (fullPath.contains("dcim") || fullPath.contains("camera") || fullPath.contains("相机")) return "camera"
        if (fullPath.contains("download") || fullPath.contains("下载")) return "downloads"
        if (fullPath.contains("bluetooth") || fullPath.contains("蓝牙")) return "bluetooth"
        if (fullPath.contains("screenshots") || fullPath.contains("screenshot") || fullPath.contains("截屏")) return "screenshots"
        return "unknown"
    }

    /** 将文件名里解析到的候选包名做合法性校验：存在且非系统 APP 直接返回 */
    private fun resolveParsedOwner(pkg: String): String? {
        // A blank candidate is rejected at once.
        if (pkg.isBlank()) return null
        if (pkg in appInfoCache) {
            val meta = appInfoCache[pkg]!!
            return if (meta.isSystem) null else pkg
        }
        // 去掉最后一个 '-' 及其后的部分再试一次
        val stripped = pkg.substringBeforeLast('-')
        // Example: "com.example.app-2" is retried as "com.example.app". A cached system package
        // returns null, so normalizeOwner moves on to the path keywords.
        if (stripped != pkg && stripped in appInfoCache) {
            val meta = appInfoCache[stripped]!!
            return if (meta.isSystem) null else stripped
        }
        // 都查不到时，仅当应用列表被系统收紧时才信任该包名。
        return pkg.takeIf { isAppListRestricted() }
    }

    /** 友好名：优先取 friendlyPkgNames 中的中文别名，否则取包名最后一段 */
    private fun friendlyPackageName(pkg: String): String {
        // Without an alias the last dot segment is used, for example "com.example.reader" becomes
        // "reader".
        friendlyPkgNames[pkg]?.let { return it }
        return pkg.substringAfterLast('.')
    }
    /**
     * 从 MediaStore 路径/文件名推断包名时的关键字表。
     * 按顺序匹配：第一个 contains 命中的别名决定包名。
     */
    private val pathPackageMap: List<Pair<String, String>> = listOf(
        // 微信家族
        "weixin" to "com.tencent.mm", "wechat" to "com.tencent.mm", "micromsg" to "com.tencent.mm",
        "微信" to "com.tencent.mm",
        // QQ
        "mobileqq" to "com.tencent.mobileqq", "tencent" to "com.tencent.mobileqq",
        "qq" to "com.tencent.mobileqq", "腾讯" to "com.tencent.mobileqq",
        // 企业微信
        "wework" to "com.tencent.wework", "企业微信" to "com.tencent.wework",
        // 短视频与社交
        "douyin" to "com.ss.android.ugc.aweme", "抖音" to "com.ss.android.ugc.aweme",
        "aweme" to "com.ss.android.ugc.aweme",
        "xiaohongshu" to "com.xingin.xhs", "xhs" to "com.xingin.xhs", "小红书" to "com.xingin.xhs",
        "weibo" to "com.sina.weibo", "微博" to "com.sina.weibo", "sina" to "com.sina.weibo",
        "kuaishou" to "com.smile.gifmaker", "快手" to "com.smile.gifmaker",
        "gifmaker" to "com.smile.gifmaker",
        "bilibili" to "tv.danmaku.bili", "哔哩" to "tv.danmaku.bili", "bili" to "tv.danmaku.bili",
        "zhihu" to "com.zhihu.android", "知乎" to "com.zhihu.android",
        // 购物
        "taobao" to "com.taobao.taobao", "淘宝" to "com.taobao.taobao",
        "idlefish" to "com.taobao.idlefish", "闲鱼" to "com.taobao.idlefish",
        "jingdong" to "com.jingdong.app.mall", "jd_" to "com.jingdong.app.mall",
        "京东" to "com.jingdong.app.mall",
        "pinduoduo" to "com.xunmeng.pinduoduo", "拼多多" to "com.xunmeng.pinduoduo",
        "meituan" to "com.sankuai.meituan", "美团" to "com.sankuai.meituan", "sankuai" to "com.sankuai.meituan",
        "eleme" to "me.ele", "饿了么" to "me.ele",
        "alipay" to "com.eg.android.AlipayGphone", "支付宝" to "com.eg.android.AlipayGphone",
        // 网盘、下载与办公
        "netdisk" to "com.baidu.netdisk", "百度网盘" to "com.baidu.netdisk", "baidu" to "com.baidu.netdisk",
        "xunlei" to "com.xunlei.downloadprovider", "迅雷" to "com.xunlei.downloadprovider",
        "thunder" to "com.xunlei.downloadprovider",
        "wps" to "cn.wps.moffice_eng", "moffice" to "cn.wps.moffice_eng",
        "dingtalk" to "com.alibaba.android.rimet", "钉钉" to "com.alibaba.android.rimet",
        "lark" to "com.ss.android.lark", "feishu" to "com.ss.android.lark", "飞书" to "com.ss.android.lark",
        // 浏览器
        "ucbrowser" to "com.UCMobile", "ucdownload" to "com.UCMobile",
        "quark" to "com.quark.browser", "夸克" to "com.quark.browser",
        "searchbox" to "com.baidu.searchbox", "百度" to "com.baidu.searchbox",
        // 视频/音乐
        "qiyi" to "com.qiyi.video", "爱奇艺" to "com.qiyi.video",
        "qqlive" to "com.tencent.qqlive", "腾讯视频" to "com.tencent.qqlive",
        "youku" to "com.youku.phone", "优酷" to "com.youku.phone",
        "cloudmusic" to "com.netease.cloudmusic", "网易云" to "com.netease.cloudmusic",
        "qqmusic" to "com.tencent.qqmusic", "qq音乐" to "com.tencent.qqmusic",
        // 导航与出行
        "autonavi" to "com.autonavi.minimap", "高德" to "com.autonavi.minimap", "amap" to "com.autonavi.minimap",
        "baidumap" to "com.baidu.BaiduMap", "百度地图" to "com.baidu.BaiduMap",
        "ctrip" to "ctrip.android.view", "携程" to "ctrip.android.view",
    )
    /** 匹配文件名末尾的「-数字_包名.扩展名」，捕获其中的包名 */
    private val miuiOwnerSuffixRegex =
        Regex("""-[0-9]{1,4}_(com\.[\w]+(?:\.[\w]+)+)\.[a-z0-9]{2,5}$""", RegexOption.IGNORE_CASE)

    /**
     * Pseudo sources get fixed labels; any other name shows its last dot segment.
     */
    internal fun displayNameForPackage(pkg: String): String = when (pkg) {
        "camera" -> "相机"
        "downloads" -> "下载内容"
        "screenshots" -> "截屏"
        "bluetooth" -> "蓝牙"
        "unknown" -> "其他文件"
        else -> pkg.substringAfterLast('.')
    }

    /**
     * getPackageInfo throws when the package is not installed or not visible, and the catch turns
     * that into a null ApplicationInfo.
     */
    internal fun resolveExternalAppMeta(pkg: String): Pair<String, Drawable?> {
        val ai = try {
            pm.getPackageInfo(pkg, 0).applicationInfo
        } catch (_: Throwable) { null }
        if (ai != null) {
            val name = try { ai.loadLabel(pm)?.toString() } catch (_: Throwable) { null }
            val icon = try { ai.loadIcon(pm) } catch (_: Throwable) { null }
            // A label or an icon alone is enough to return; a missing label is replaced by the
            // friendly name.
            if (name != null || icon != null) return (name ?: friendlyPackageName(pkg)) to icon
        }
        return friendlyPackageName(pkg) to null
    }

    // 精选高频 App：排序时整体置顶
    private val curatedHighFrequency = setOf(
        "com.tencent.mm",           // 微信
        "com.tencent.mobileqq",     // QQ
        "com.tencent.wework",       // 企业微信
        "com.taobao.taobao",        // 淘宝
        "com.taobao.idlefish",      // 闲鱼
        "com.jingdong.app.mall",    // 京东
        "com.xunmeng.pinduoduo",    // 拼多多
        "com.sankuai.meituan",      // 美团
        "me.ele",                   // 饿了么
        "com.xingin.xhs",           // 小红书
        "com.ss.android.ugc.aweme", // 抖音
        "com.sina.weibo",           // 微博
        "com.smile.gifmaker",       // 快手
        "tv.danmaku.bili",          // 哔哩哔哩
        "com.zhihu.android",        // 知乎
        "cn.wps.moffice_eng",       // WPS
        "cn.wps.moffice",           // WPS
        "com.chinamobile.cloudapp", // 移动云盘
        "com.baidu.netdisk",        // 百度网盘
        "com.xunlei.downloadprovider", // 迅雷
        "com.UCMobile",             // UC 浏览器
        "com.quark.browser",        // 夸克
        "com.baidu.searchbox",      // 百度
        "com.tencent.mtt",          // QQ 浏览器
        "com.eg.android.AlipayGphone", // 支付宝
        "com.alibaba.android.rimet",   // 钉钉
        "com.ss.android.lark",      // 飞书
        "com.tencent.qqlive",       // 腾讯视频
        "com.youku.phone",          // 优酷
        "com.qiyi.video",           // 爱奇艺
        "com.netease.cloudmusic",   // 网易云音乐
        "com.tencent.qqmusic",      // QQ 音乐
        "com.autonavi.minimap",     // 高德地图
        "com.baidu.BaiduMap",       // 百度地图
        "ctrip.android.view",       // 携程
    )

    // 包名友好显示名：由 pathPackageMap 自动生成，
    // 每个包名只保留第一个含中文字符的别名。
    private val friendlyPkgNames: Map<String, String> = buildMap<String, String> {
        // Property initializers run in declaration order, so pathPackageMap must be declared above
        // this map or it would still be null here.
        for ((alias, pkg) in pathPackageMap)
            // An alias with any character above 0x2E00 counts as a display name; putIfAbsent keeps
            // the first such alias for each package.
            if (alias.any { it.code > 0x2E00 }) putIfAbsent(pkg, alias)
    }

    // ── 权限 ──────────────────────────────────────────────

    fun hasStoragePermission() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            /**
             * On API 33+ any one of the three media permissions is enough for this to return true.
             */
            context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ||
                    context.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED ||
                    context.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
        else
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /**
     * Matches the permissions that hasStoragePermission checks on each API level.
     */
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        else
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Below API 30 there is no all-files permission to check, so this returns true.
     */
    fun hasAllFilesAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            Environment.isExternalStorageManager()
        else true

    /**
     * 已统计到的第三方 App 少于 20 个时，视为应用列表被系统收紧，
     * 此时文件名解析出的包名即使不在缓存中也予以采用。
     */
    fun isAppListRestricted(): Boolean =
        thirdPartyAppCount in 0..19

    /**
     * Targets this app's own entry in the all-files-access settings screen.
     */
    fun allFilesAccessIntent(): Intent {
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
        intent.data = Uri.parse("package:${context.packageName}")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    // ── 操作 ──────────────────────────────────────────────

    suspend fun deleteFile(file: FileItem): Boolean = withContext(Dispatchers.IO) {
        // The IO dispatcher keeps the disk work off the caller's thread.
        deleteFileOnDisk(file, context)
    }

    suspend fun renameFile(file: FileItem, newName: String): Boolean = withContext(Dispatchers.IO) {
        renameFileOnDisk(file, newName, context)
    }

    /** 格式化文件大小 */
    fun formatSize(bytes: Long): String {
        // Zero and negative sizes both print "0 B".
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unitIndex = 0
        // Divides by 1024 until the value is below 1024 or the unit reaches TB. Example: 1536
        // becomes 1.5 KB, and 2048 TB stays "2048.0 TB".
        while (value >= 1024 && unitIndex < units.size - 1) {
            value /= 1024.0
            unitIndex++
        }
        // Whole bytes print without decimals ("1023 B"). format uses the default locale, so the
        // decimal separator can be a comma.
        return if (unitIndex == 0) "$bytes B" else "%.1f %s".format(value, units[unitIndex])
    }
}

/*
 * Loads MediaStore thumbnails for image and video files and shows them in Compose, with a
 * file-type icon until a bitmap arrives. FileThumbnail first reads the shared LRU cache during
 * composition; on a miss it starts loadThumbnailCached on the IO dispatcher. That function makes
 * callers for the same id share one deferred result, limits parallel decodes with a semaphore,
 * shrinks the bitmap, and then either caches it or records the id as failed. All cache, in-flight
 * and failure state is top-level, so every thumbnail in the process shares it.
 */
package com.bribefen.oneuifm.ui

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.PerformanceTier

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

/**
 * Keyed by file.id. It has no sizeOf override, so the limit counts entries, not bytes.
 */
private val thumbCache: LruCache<Long, Bitmap> = object : LruCache<Long, Bitmap>(
    PerformanceTier.thumbCacheEntries
) {}
private val thumbSemaphore = Semaphore(PerformanceTier.thumbConcurrency)
/**
 * One deferred per id that is being loaded, so callers asking for the same id can await the same
 * result.
 */
private val inFlight = ConcurrentHashMap<Long, CompletableDeferred<Bitmap?>>()
/**
 * Ids that produced no bitmap; they return null at once and are not decoded again until the set is
 * cleared.
 */
private val failedIds: MutableSet<Long> =
    Collections.newSetFromMap(ConcurrentHashMap())

private suspend fun loadThumbnailCached(context: Context, file: FileItem): Bitmap? =
    withContext(Dispatchers.IO) {
        thumbCache.get(file.id)?.let { return@withContext it }
        if (file.id in failedIds) return@withContext null

        // Callers for the same id get the same deferred; the block below loads the bitmap while
        // that deferred is still this id's entry, and the result it completes reaches every
        // awaiting caller.
        val deferred = inFlight.getOrPut(file.id) { CompletableDeferred() }
        if (inFlight[file.id] === deferred) {
            try {
                thumbSemaphore.acquire()
                // Any decode error becomes null, and the finally gives the permit back even when
                // loading throws.
                val loaded = try { loadThumbnail(context, file) } catch (_: Throwable) { null }
                finally { thumbSemaphore.release() }
                val finalBitmap = loaded?.let { normalizeBitmap(it) }
                when {
                    finalBitmap != null -> thumbCache.put(file.id, finalBitmap)
                    else -> {
                        // Caps the set: once it holds more than 500 ids it is emptied, so ids that
                        // failed earlier get another try.
                        if (failedIds.size > 500) failedIds.clear()
                        failedIds.add(file.id)
                    }
                }
                deferred.complete(finalBitmap)
            } catch (t: Throwable) {
                // If normalizing or caching throws, waiters still resume, with null.
                if (t !is CancellationException) deferred.complete(null)
            } finally {
                // The two-argument remove deletes the entry only if it is still this deferred, so
                // a newer request's entry stays. A load cancelled before it completed (its
                // thumbnail left the screen) cancels the deferred, and the waiters load again.
                inFlight.remove(file.id, deferred)
                deferred.cancel()
            }
        }
        try { deferred.await() } catch (_: CancellationException) { ensureActive(); loadThumbnailCached(context, file) }
    }

/** Downscales to the tier's thumbnail edge length when the source is more than
 *  twice as large, and converts to RGB_565 on tiers that opt in. */
private fun normalizeBitmap(src: Bitmap): Bitmap {
    // Outside the try, so that an error (such as no memory for the copy) returns the bitmap reached
    // so far, not src, which may already be recycled.
    var current = src
    return try {
        val target = PerformanceTier.thumbSizePx
        val longest = maxOf(current.width, current.height)
        if (longest > target * 2) {
            // Integer division keeps the aspect ratio: with a target of 200, a 1000x600 source
            // gives 200x120.
            val w = current.width * target / longest
            val h = current.height * target / longest
            val scaled = Bitmap.createScaledBitmap(current, w, h, true)
            // createScaledBitmap can return the same instance; the source is recycled only when a
            // different bitmap came back.
            if (scaled !== current) {
                if (scaled != current) current.recycle()
                current = scaled
            }
        }
        if (PerformanceTier.thumbBitmap565 && current.config != Bitmap.Config.RGB_565) {
            val copy = current.copy(Bitmap.Config.RGB_565, false)
            // copy may return null; in that case the current config is kept.
            if (copy != null && copy !== current) {
                current.recycle()
                current = copy
            }
        }
        current
    } catch (_: Throwable) { current }
}

/**
 * Renders the thumbnail inside a box of size dp, or inside the caller's modifier alone when size
 * is null.
 */
@Composable
fun FileThumbnail(file: FileItem, size: Int? = 44, modifier: Modifier = Modifier) {
    val isMedia = file.category == FileCategory.IMAGE || file.category == FileCategory.VIDEO
    val context = LocalContext.current
    // Synchronous cache hit on first composition: scrolling back to an item that
    // was already loaded paints the real thumbnail in the same frame, no
    // placeholder flash.
    val bitmapState = remember(file.id) { mutableStateOf(thumbCache.get(file.id)) }

    LaunchedEffect(file.id, isMedia) {
        // Does nothing for non-media files or when the cache already filled the state; a new
        // file.id restarts the effect.
        if (!isMedia || bitmapState.value != null) return@LaunchedEffect
        val bitmap = loadThumbnailCached(context, file)
        if (bitmap != null) bitmapState.value = bitmap
    }

    Box(
        modifier = modifier.then(if (size != null) Modifier.size(size.dp) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = bitmapState.value
        if (bitmap != null) {
            // Keyed on the bitmap, so the ImageBitmap wrapper is created once per loaded bitmap,
            // not on every recomposition.
            val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
            Image(
                bitmap = imageBitmap,
                contentDescription = file.name,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            FileTypeIcon(file.category, size ?: 44, file.name)
        }
    }
}

private fun loadThumbnail(context: Context, file: FileItem): Bitmap? {
    return try {
        val px = PerformanceTier.thumbSizePx
        when {
            // On Q and later, file.id is used as a MediaStore Files row id for every category, and
            // the platform builds the thumbnail.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                val uri = ContentUris.withAppendedId(
                    MediaStore.Files.getContentUri("external"), file.id,
                )
                context.contentResolver.loadThumbnail(uri, Size(px, px), null)
            }
            // Pre-Q fallback: images and video only.
            file.category == FileCategory.IMAGE -> {
                // Before Q, only images and videos get thumbnails; every other category returns
                // null.
                @Suppress("DEPRECATION")
                MediaStore.Images.Thumbnails.getThumbnail(
                    context.contentResolver, file.id,
                    MediaStore.Images.Thumbnails.MINI_KIND, null,
                )
            }
            file.category == FileCategory.VIDEO -> {
                @Suppress("DEPRECATION")
                MediaStore.Video.Thumbnails.getThumbnail(
                    context.contentResolver, file.id,
                    MediaStore.Video.Thumbnails.MINI_KIND, null,
                )
            }
            else -> null
        }
    } catch (_: Throwable) {
        null
    }
}

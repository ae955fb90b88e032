/*
 * Classifies the device once into a LOW, MID or HIGH tier and derives the limits that size
 * thumbnails, caches, lists and card shadows from it. The first call to detect reads the heap
 * class, the low-RAM flag and the core count, then stores the result. Every limit getter reads the
 * stored tier on each access, so before detect runs they all return MID values.
 */
package com.bribefen.oneuifm

import android.app.ActivityManager
import android.content.Context

/**
 * One-time device tier detection used to scale memory/concurrency on low-end phones.
 *
 * Decided from [ActivityManager.getMemoryClass] (per-app heap MB) + low-RAM flag +
 * CPU core count.
 */
object PerformanceTier {

    enum class Tier { LOW, MID, HIGH }

    /**
     * Volatile so the unlocked read in detect sees a tier written under the lock by another
     * thread.
     */
    @Volatile
    private var detected: Tier? = null

    fun detect(context: Context): Tier {
        // Checked once without the lock for speed and again inside it, so only one thread runs the
        // detection.
        detected?.let { return it }
        synchronized(this) {
            detected?.let { return it }
            // Any exception, or a missing ActivityManager, yields MID rather than failing the
            // caller.
            val tier = runCatching {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    ?: return@runCatching Tier.MID
                val heapMb = am.memoryClass
                val lowRamFlag = am.isLowRamDevice
                val cores = Runtime.getRuntime().availableProcessors()
                when {
                    // A low-RAM flag wins over everything, so a 256 MB heap on a low-RAM device is
                    // still LOW.
                    lowRamFlag || heapMb < 128 -> Tier.LOW
                    // Both conditions must hold: a 192 MB heap with 6 cores gives MID, and so does
                    // a 512 MB heap with 4 cores.
                    heapMb >= 192 && cores >= 8 -> Tier.HIGH
                    else -> Tier.MID
                }
            }.getOrDefault(Tier.MID)
            // The MID fallback is cached as well, so a failed detection is never retried.
            detected = tier
            return tier
        }
    }

    /** Detected tier, or MID before [detect] has run. */
    val tier: Tier get() = detected ?: Tier.MID

    /**
     * False before detect has run, because tier then reads as MID.
     */
    val isLowEnd: Boolean get() = tier == Tier.LOW

    /** Max thumbnail bitmap cache entries. */
    val thumbCacheEntries: Int get() = when (tier) {
        Tier.LOW -> 48
        Tier.MID -> 96
        Tier.HIGH -> 160
    }

    /** Use RGB_565 thumbnails unless the tier is HIGH. */
    val thumbBitmap565: Boolean get() = tier != Tier.HIGH

    /** Concurrent thumbnail decode/fetch workers. */
    val thumbConcurrency: Int get() = when (tier) {
        Tier.LOW -> 2
        Tier.MID -> 4
        Tier.HIGH -> 8
    }

    /** Max thumbnail decode side (px). */
    val thumbSizePx: Int get() = when (tier) {
        Tier.LOW -> 128
        Tier.MID -> 160
        Tier.HIGH -> 200
    }

    /** File-index snapshot cap. */
    val snapshotLimit: Int get() = when (tier) {
        Tier.LOW -> 6000
        Tier.MID -> 12000
        Tier.HIGH -> 20000
    }

    /** Recent-files list size. */
    val recentLimit: Int get() = when (tier) {
        Tier.LOW -> 150
        Tier.MID -> 250
        Tier.HIGH -> 300
    }

    /** Category-page item limit. */
    val categoryPageLimit: Int get() = when (tier) {
        Tier.LOW -> 300
        Tier.MID -> 400
        Tier.HIGH -> 500
    }

    /** Card elevation in dp (0 disables the shadow). */
    val cardShadowDp: Int get() = when (tier) {
        Tier.LOW -> 0
        Tier.MID -> 1
        Tier.HIGH -> 2
    }

    /** Per-app icon cap (px). */
    val sourceIconCapPx: Int get() = when (tier) {
        Tier.LOW -> 96
        Tier.MID -> 144
        Tier.HIGH -> 192
    }
}

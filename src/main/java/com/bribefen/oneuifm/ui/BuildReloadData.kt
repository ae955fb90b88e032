/*
 * Builds a ReloadData from a single file snapshot: recent files, per-category counts, app groups
 * and, optionally, a first page of the selected category.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import com.bribefen.oneuifm.PerformanceTier
import com.bribefen.oneuifm.RepoHolder

internal suspend fun buildReloadData(
    force: Boolean,
    repo: FileRepository,
    selCat: FileCategory?,
): ReloadData {
    // A forced reload always rescans and refreshes the RepoHolder cache. Otherwise the cached
    // snapshot is reused if present.
    val snapshot = if (force) {
        repo.loadAllFiles().also { RepoHolder.putSnapshot(it) }
    } else {
        RepoHolder.cachedSnapshot() ?: repo.loadAllFiles().also { RepoHolder.putSnapshot(it) }
    }
    val recent = snapshot.sortedByDescending { it.dateModified }.take(PerformanceTier.recentLimit)
    // Every category gets an entry, including those with zero files.
    val counts = FileCategory.entries.associateWith { cat -> snapshot.count { it.category == cat } }
    val groups = repo.getFilesByApps(snapshot)
    val catFiles = selCat?.let { cat ->
        snapshot.filter { it.category == cat }.take(PerformanceTier.categoryPageLimit)
    }
    return ReloadData(snapshot, recent, counts, groups, catFiles)
}

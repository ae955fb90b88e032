/*
 * Builds all the data a main-screen reload needs from one file list. If force is set, the list
 * comes from the repository. Otherwise it comes from RepoHolder's snapshot, or from the repository
 * when there is none. Every fresh load is cached and persisted. The recent files, category counts,
 * app groups and the selected category's first page all come from that one list.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import com.bribefen.oneuifm.PerformanceTier
import com.bribefen.oneuifm.RepoHolder

internal class MainScreenReloadLoader(
    private val force: Boolean,
    private val repo: FileRepository,
    private val selCat: FileCategory?,
) {
    suspend fun load(): ReloadData {
        val loaded = if (force) {
            repo.loadAllFiles().also { RepoHolder.putSnapshot(it); repo.persistSnapshot(it) }
        } else {
            RepoHolder.cachedSnapshot() ?: repo.loadAllFiles().also { RepoHolder.putSnapshot(it); repo.persistSnapshot(it) }
        }
        val recentFiles = loaded.sortedWith(RecentFirstComparator()).take(PerformanceTier.recentLimit)
        // Every category gets an entry, and a category with no files maps to 0.
        val countsMap = FileCategory.entries.associateWith { cat -> loaded.count { it.category == cat } }
        val grouped = repo.getFilesByApps(loaded)
        val catFiles = selCat?.let { c -> loaded.filter { it.category == c }.take(PerformanceTier.categoryPageLimit) }
        return ReloadData(loaded, recentFiles, countsMap, grouped, catFiles)
    }
}

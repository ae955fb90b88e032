/*
 * Packages a lazy-list content block as a callable object. The constructor captures the header
 * flag, threshold, selection map, folder and file lists, repository and item callbacks. Each
 * invoke passes all of them, plus the receiving LazyListScope, straight to mainScreenLazyList,
 * with nothing filtered or reordered.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

class MainScreenLazyList(
    private val showHeader: Boolean,
    private val onRefresh: () -> Unit,
    private val threshold: Float?,
    private val selected: Map<String, FileItem>,
    private val onSelect: (FileItem) -> Unit,
    private val folders: List<FileItem>,
    private val repo: FileRepository,
    private val onOpen: (FileItem) -> Unit,
    private val files: List<FileItem>,
    private val onShare: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit,
    private val onMenu: (FileItem) -> Unit,
) : (LazyListScope) -> Unit {

    /**
     * Every call forwards the values captured at construction, so showing different data requires
     * building a new instance.
     */
    override fun invoke(p1: LazyListScope) {
        mainScreenLazyList(
            showHeader = showHeader,
            onRefresh = onRefresh,
            threshold = threshold,
            selected = selected,
            onSelect = onSelect,
            folders = folders,
            repo = repo,
            onOpen = onOpen,
            files = files,
            onShare = onShare,
            onFileAction = onFileAction,
            onMenu = onMenu,
            p1 = p1
        )
    }
}

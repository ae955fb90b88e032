/*
 * Stores every argument mainScreenContent needs and repeats that call whenever it is invoked with
 * a Composer and an Int. This lets the screen be rendered again later from the same captured
 * repository, lists, selection, header flag, threshold and callbacks. Unlike the lazy-list block,
 * these include onSearch. changed0, changed1 and changed2 are fixed at construction and forwarded
 * unchanged, while p1 and p2 come fresh from each invocation.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.runtime.Composer
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

class MainScreenComposable(
    private val repo: FileRepository,
    private val folders: List<FileItem>,
    private val files: List<FileItem>,
    private val selected: Map<String, FileItem>,
    private val showHeader: Boolean,
    private val onSelect: (FileItem) -> Unit,
    private val threshold: Float?,
    private val onRefresh: () -> Unit,
    private val onSearch: () -> Unit,
    private val onShare: (FileItem) -> Unit,
    private val onOpen: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit,
    private val onMenu: (FileItem) -> Unit,
    private val changed0: Int,
    private val changed1: Int,
    private val changed2: Int,
) : (Composer?, Int) -> Unit {

    /**
     * p1 may be null and is handed on as is.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        mainScreenContent(
            repo = repo,
            folders = folders,
            files = files,
            selected = selected,
            showHeader = showHeader,
            onSelect = onSelect,
            threshold = threshold,
            onRefresh = onRefresh,
            onSearch = onSearch,
            onShare = onShare,
            onOpen = onOpen,
            onFileAction = onFileAction,
            onMenu = onMenu,
            changed0 = changed0,
            changed1 = changed1,
            changed2 = changed2,
            p1 = p1,
            p2 = p2
        )
    }
}

/*
 * Draws the grid cell at index by fetching that entry from items and rendering it with
 * GridFileCell. The repository and the open and action callbacks are passed through unchanged. The
 * grid scope is not used.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

class AppDetailItemContent(
    private val items: List<FileItem>,
    private val repo: FileRepository,
    private val onOpen: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit,
) : @Composable() (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val fileItem = items[index]
        GridFileCell(fileItem, repo, onOpen, onFileAction)
    }
}

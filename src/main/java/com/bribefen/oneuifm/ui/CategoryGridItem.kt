/*
 * Draws one cell of an index-based grid by looking up the FileItem at the given index and passing
 * it, with the repository and both callbacks, to GridFileCell.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

internal class CategoryGridItem(
    private val items: List<FileItem>,
    private val repo: FileRepository,
    private val onOpen: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Indices outside items throw IndexOutOfBoundsException, so callers must stay below
        // items.size.
        val item = items[index]
        GridFileCell(item, repo, onOpen, onFileAction)
    }
}

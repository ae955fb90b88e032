/*
 * Grid cell content that fetches the FileItem at the given index and renders it as a GridFileCell,
 * forwarding the repository and the open and action callbacks unchanged.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

class AppDetailItemsContent(
    private val items: List<FileItem>,
    private val repo: FileRepository,
    private val onOpen: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
      @Composable
      override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
      ) {
        // The index must lie within items, or this lookup throws.
        val file = items[index]
          GridFileCell(
            file,
            repo,
            onOpen,
            onFileAction,
          )
      }
    }

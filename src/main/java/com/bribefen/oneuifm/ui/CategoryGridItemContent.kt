/*
 * Renders one grid cell by index, drawing items[index] with GridFileCell and passing on repo and
 * both callbacks.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

/**
 * The index must lie within items, or the list lookup throws.
 */
private class CategoryGridItemContent(private val items: List<FileItem>, private val repo: FileRepository, private val onOpen: (FileItem) -> Unit, private val onFileAction: (FileItem) -> Unit) : @Composable (LazyGridItemScope, Int) -> Unit { @Composable override fun invoke(scope: LazyGridItemScope, index: Int) { val item = items[index]; GridFileCell(item, repo, onOpen, onFileAction) } }

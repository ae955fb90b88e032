package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

/**
 * Turns a per-item key function into an index-based key lookup over items.
 */
internal class CategoryListKey(
    private val key: (FileItem) -> Any,
    private val items: List<FileItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

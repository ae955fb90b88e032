package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

/**
 * Adapts a per-item key function to an index-based lookup over items.
 */
internal class DownloadListKey(
    private val key: (FileItem) -> Any,
    private val items: List<FileItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

/**
 * Turns a per-item content-type function into an index-based lookup over items; its result may be
 * null.
 */
internal class CategoryListContentType(
    private val contentType: (FileItem) -> Any?,
    private val items: List<FileItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

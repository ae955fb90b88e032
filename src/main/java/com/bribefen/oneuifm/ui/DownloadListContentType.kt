package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

/**
 * Resolves a content type by index by applying contentType to items[index]; the result may be
 * null.
 */
internal class DownloadListContentType(
    private val contentType: (FileItem) -> Any?,
    private val items: List<FileItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

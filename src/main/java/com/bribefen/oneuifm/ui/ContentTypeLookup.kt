/*
 * Maps a list index to the content type the caller assigns that item.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

private class ContentTypeLookup(
    private val contentType: (FileItem) -> Any?,
    private val items: List<FileItem>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}

/*
 * Maps a list index to the possibly null content type of items at that index. Out-of-range indexes
 * throw.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

class AppDetailListContentType(
    private val contentType: (FileItem) -> Any?,
    private val items: List<FileItem>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

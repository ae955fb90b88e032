/*
 * Maps a list index to the content type of the item there, which may be null.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

class AppDetailItemContentType(
    private val contentType: (FileItem) -> Any?,
    private val items: List<FileItem>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])
}

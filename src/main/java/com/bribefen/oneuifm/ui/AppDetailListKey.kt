/*
 * Maps a list index to the key of the item at that position in items.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

class AppDetailListKey(
    private val key: (FileItem) -> Any,
    private val items: List<FileItem>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to the key of items at that index. An out-of-range index throws.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

class AppDetailItemKey(
    private val key: (FileItem) -> Any,
    private val items: List<FileItem>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}

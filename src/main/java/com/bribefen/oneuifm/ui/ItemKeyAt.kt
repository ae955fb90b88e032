/*
 * Adapts a FileItem key function to an index lookup; an index outside items throws at the list
 * access.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

/** 搜索列表标识：按索引代 item。 */
internal class ItemKeyAt(
    private val key: (FileItem) -> Any,
    private val items: List<FileItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

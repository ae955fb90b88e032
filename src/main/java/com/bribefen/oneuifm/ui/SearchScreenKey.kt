/*
 * Maps a list index to the key of that file item; index must be valid.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

class SearchScreenKey(private val key: (FileItem) -> Any, private val items: List<FileItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

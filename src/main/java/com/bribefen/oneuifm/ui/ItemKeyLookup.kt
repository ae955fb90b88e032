/*
 * Maps a list index to the caller's key for the item there.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

private class ItemKeyLookup(
    private val key: (FileItem) -> Any,
    private val items: List<FileItem>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}

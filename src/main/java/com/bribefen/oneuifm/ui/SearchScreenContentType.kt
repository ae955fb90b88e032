/*
 * Maps a list index to the possibly null content type of that file item.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

class SearchScreenContentType(private val contentType: (FileItem) -> Any?, private val items: List<FileItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

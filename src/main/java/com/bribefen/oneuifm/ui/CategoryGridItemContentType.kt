/*
 * Maps a grid index to what contentType returns for items[index], null included.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

private class CategoryGridItemContentType(private val contentType: (FileItem) -> Any?, private val items: List<FileItem>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }

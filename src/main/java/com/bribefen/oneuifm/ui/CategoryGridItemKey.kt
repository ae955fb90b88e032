/*
 * Turns a grid index into the key that key returns for items[index].
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

private class CategoryGridItemKey(private val key: (FileItem) -> Any, private val items: List<FileItem>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }

/*
 * Adapts a span function that takes a FileItem into the index-based form a lazy grid asks for,
 * passing the scope through unchanged and looking up items[index].
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.bribefen.oneuifm.FileItem

private class CategoryGridItemSpan(private val span: (LazyGridItemSpanScope, FileItem) -> GridItemSpan, private val items: List<FileItem>) : (LazyGridItemSpanScope, Int) -> GridItemSpan { override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index]) }

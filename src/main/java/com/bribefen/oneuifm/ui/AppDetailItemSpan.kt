/*
 * Lets a per-item span function serve index-based grid callbacks. invoke looks up items[index] and
 * passes it on with the span scope unchanged.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.bribefen.oneuifm.FileItem

class AppDetailItemSpan(
    private val span: (LazyGridItemSpanScope, FileItem) -> GridItemSpan,
    private val items: List<FileItem>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

/*
 * Adapts a per-item span function with a LazyGridItemSpanScope receiver to an index-based one over
 * a fixed list.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that position.
class AppDetailItemsSpan<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
      /**
       * The scope is passed straight on as span's receiver.
       */
      override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
      ): GridItemSpan = span(scope, items[index])
    }

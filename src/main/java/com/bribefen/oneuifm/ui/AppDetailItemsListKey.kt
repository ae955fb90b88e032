/*
 * Index-to-key adapter matching the grid one, over a fixed list.
 */
package com.bribefen.oneuifm.ui

// Maps a list index to the key of the item at that position.
class AppDetailItemsListKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
      /**
       * The key comes from the item itself, not from its position.
       */
      override fun invoke(
        index: Int,
      ): Any = key(items[index])
    }

/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package com.bribefen.oneuifm.ui

// Maps a grid index to the key of the item at that position.
class AppDetailItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
      /**
       * An index outside items throws.
       */
      override fun invoke(
        index: Int,
      ): Any = key(items[index])
    }

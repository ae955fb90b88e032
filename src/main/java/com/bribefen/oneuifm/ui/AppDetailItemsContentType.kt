/*
 * Wraps a per-item content type function for lookup by index.
 */
package com.bribefen.oneuifm.ui

// Maps a grid index to the content type of the item at that position.
class AppDetailItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
      /**
       * A null result passes through unchanged.
       */
      override fun invoke(
        index: Int,
      ): Any? = contentType(items[index])
    }

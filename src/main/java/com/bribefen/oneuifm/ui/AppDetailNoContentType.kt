/*
 * A single shared function object that ignores its argument.
 */
package com.bribefen.oneuifm.ui

// Default content type: every item gets null.
object AppDetailNoContentType : (Any?) -> Nothing? {
    /**
     * Any input, null included, gives null.
     */
    override fun invoke(
      item: Any?,
    ): Nothing? = null
  }

/*
 * Supplies a content-type function that returns null for every file item.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

// Default content type: no item has one.
object SearchScreenDefaultContentType : (FileItem) -> Any? {
    override fun invoke(item: FileItem) = null
}

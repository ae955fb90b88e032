/*
 * Content-type function that returns null for any input value.
 */
package com.bribefen.oneuifm.ui

internal object DownloadListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Content-type function that returns null for every item, whatever it receives.
 */
package com.bribefen.oneuifm.ui

internal object CategoryListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

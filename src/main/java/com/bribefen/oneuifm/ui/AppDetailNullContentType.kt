/*
 * Returns null for any argument, including null itself.
 */
package com.bribefen.oneuifm.ui

object AppDetailNullContentType : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? = null
}

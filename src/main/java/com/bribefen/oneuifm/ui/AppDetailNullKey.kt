/*
 * Returns null for any argument, including null itself.
 */
package com.bribefen.oneuifm.ui

object AppDetailNullKey : Function1<Any?, Nothing?> {

    override fun invoke(p1: Any?): Nothing? = null
}

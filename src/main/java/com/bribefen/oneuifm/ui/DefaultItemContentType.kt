/*
 * Singleton function object whose every call returns null, whatever the argument.
 */
package com.bribefen.oneuifm.ui

// Default per-item lambda that yields null for every item.
private object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}

/*
 * A function object that ignores its argument and always returns null.
 */
package com.bribefen.oneuifm.ui

/** 搜索列表默认内容类型：无。 */
internal object NullItemKey : (Any) -> Nothing? {
    override fun invoke(index: Any) = null
}

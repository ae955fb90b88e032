/*
 * A function object that ignores its argument and always returns null.
 */
package com.bribefen.oneuifm.ui

/** 搜索列表默认内容类型：无。 */
internal object NullItemContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}

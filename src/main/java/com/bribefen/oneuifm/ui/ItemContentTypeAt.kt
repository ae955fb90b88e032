/*
 * Adapts a FileItem content-type function to an index lookup; the result may be null, and an index
 * outside items throws.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

/** 搜索列表内容类型：按索引代 item。 */
internal class ItemContentTypeAt(
    private val contentType: (FileItem) -> Any?,
    private val items: List<FileItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

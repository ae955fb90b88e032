/*
 * Binds one file to onShare as a no-argument callable.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

internal class ShareAction(
    private val onShare: (FileItem) -> Unit,
    private val file: FileItem,
) : () -> Unit {
    override fun invoke() = onShare(file)
}

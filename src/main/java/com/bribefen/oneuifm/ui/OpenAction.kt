/*
 * Binds one file to onOpen as a no-argument callable.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

internal class OpenAction(
    private val onOpen: (FileItem) -> Unit,
    private val file: FileItem,
) : () -> Unit {
    override fun invoke() = onOpen(file)
}

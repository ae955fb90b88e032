/*
 * Binds one file to onFileAction, producing a no-argument callable.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

internal class FileAction(
    private val onFileAction: (FileItem) -> Unit,
    private val file: FileItem,
) : () -> Unit {
    override fun invoke() = onFileAction(file)
}

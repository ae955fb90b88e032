/*
 * Holds one file and, when invoked, calls onShare with it.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

private class ShareFileAction(private val onShare: (FileItem) -> Unit, private val file: FileItem) : () -> Unit { override fun invoke() { onShare(file) } }

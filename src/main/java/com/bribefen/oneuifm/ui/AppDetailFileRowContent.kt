/*
 * Renders one file as a FileRow inside a padded column, turning the per-file callbacks into
 * argument-free lambdas bound to this file. The column only adds 14dp of horizontal and 4dp of
 * vertical padding and places content top-start. The row gets the repository and the three bound
 * callbacks.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

private class AppDetailFileRowContent(
    private val file: FileItem,
    private val repo: FileRepository,
    private val onShare: (FileItem) -> Unit,
    private val onOpen: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit,
) : @Composable() () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(
                horizontal = 14.dp,
                vertical = 4.dp
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each remember is keyed on its callback and the file, so the bound lambda keeps the
            // same identity across recompositions. It is rebuilt only when one of those keys
            // changes.
            val shareCallback = remember(onShare, file) {
                { onShare(file) }
            }
            val openCallback = remember(onOpen, file) {
                { onOpen(file) }
            }
            val actionCallback = remember(onFileAction, file) {
                { onFileAction(file) }
            }
            FileRow(
                file,
                repo,
                shareCallback,
                openCallback,
                actionCallback
            )
        }
    }
}

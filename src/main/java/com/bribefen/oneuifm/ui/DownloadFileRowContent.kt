/*
 * Lays out a single file row inside 14dp horizontal and 4dp vertical padding. It binds this row's
 * FileItem into each callback before handing them to FileRow.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

internal class DownloadFileRowContent(
    private val item: FileItem,
    private val repo: FileRepository,
    private val onShare: (FileItem) -> Unit,
    private val onOpen: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
            // Each lambda ignores any argument it is given and always acts on this row's item.
            FileRow(item, repo, { onShare(item) }, { onOpen(item) }, { onFileAction(item) })
        }
    }
}

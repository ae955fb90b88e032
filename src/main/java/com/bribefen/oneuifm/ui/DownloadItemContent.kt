/*
 * Renders the entry at index i as a full-width white card with 16dp rounded corners that wraps
 * DownloadFileRowContent, then adds an 8dp gap.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

internal class DownloadItemContent(
    private val items: List<FileItem>,
    private val repo: FileRepository,
    private val onShare: (FileItem) -> Unit,
    private val onOpen: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // items[i] throws for an index outside the list, so i must come from the same list the
        // lazy list was sized by.
        val item = items[i]
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            // A fresh row holder is built on each composition and invoked at once; it keeps no
            // state of its own.
            DownloadFileRowContent(item, repo, onShare, onOpen, onFileAction).invoke()
        }
        Spacer(Modifier.height(8.dp))
    }
}

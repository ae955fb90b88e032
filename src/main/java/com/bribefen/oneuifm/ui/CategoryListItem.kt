/*
 * Draws one entry of an index-based list. It looks up the FileItem at the index, wraps its detail
 * content in a card, and passes the repository and all three callbacks through unchanged.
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

internal class CategoryListItem(
    private val items: List<FileItem>,
    private val repo: FileRepository,
    private val onShare: (FileItem) -> Unit,
    private val onOpen: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indices outside items throw IndexOutOfBoundsException.
        val item = items[index]
        // The card is full width and white with 16dp rounded corners, whatever the item is.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
        ) {
            CategoryDetailSurfaceContent(item, repo, onShare, onOpen, onFileAction)
        }
        // The Spacer sits outside the Surface, so every card is followed by an 8dp gap, including
        // the last one.
        Spacer(Modifier.height(8.dp))
    }
}

/*
 * Draws one search result at a list index as a white rounded card holding a FileRow, followed by
 * an 8dp gap. Each callback is bound to the indexed item before it reaches FileRow, so FileRow
 * gets only no-argument actions.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

internal class SearchItemContent(
    private val items: List<FileItem>,
    private val repo: FileRepository,
    private val onShare: (FileItem) -> Unit,
    private val onOpen: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit,
) {
    /**
     * Needs a lazy item scope as receiver; an index outside items throws at the lookup below.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
        ) {
            Column(
                Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each wrapper is remembered keyed on its callback and the item, so recomposition
                // reuses the same lambda until one of them changes.
                FileRow(
                    item,
                    repo,
                    remember(onShare, item) { { onShare(item) } },
                    remember(onOpen, item) { { onOpen(item) } },
                    remember(onFileAction, item) { { onFileAction(item) } },
                )
            }
        }
        // Placed after the Surface rather than inside it, so the 8dp gap falls between cards.
        Spacer(Modifier.height(8.dp))
    }
}

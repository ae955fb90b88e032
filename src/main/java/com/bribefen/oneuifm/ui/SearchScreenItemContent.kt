/*
 * Draws one search result at a given list index as a full-width white card with rounded corners
 * holding a FileRow, followed by an 8 dp gap. The list, repository and three callbacks are fixed
 * at construction. Each row's share, click and more actions call the matching callback with that
 * row's item.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

class SearchScreenItemContent(
    private val items: List<FileItem>,
    private val repository: FileRepository,
    private val onShare: (FileItem) -> Unit,
    private val onOpen: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list length must come from the same items.
        val item = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            Column(
                Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The lambdas capture this row's item, so each callback receives the file that was
                // tapped.
                FileRow(
                    item = item,
                    repository = repository,
                    onShare = { onShare(item) },
                    onClick = { onOpen(item) },
                    onMoreClick = { onFileAction(item) }
                )
            }
        }

        // The spacer comes after the card, so consecutive rows are 8 dp apart.
        Spacer(Modifier.height(8.dp))
    }
}

/*
 * Places the category quick row inside a SectionCard with 16dp horizontal and 8dp vertical
 * padding, as one lazy-list item.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bribefen.oneuifm.FileCategory

internal class HomeSectionCardItem(
    private val categoryCounts: Map<FileCategory, Int>,
    private val onCategoryClick: (FileCategory) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionCard(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Counts and the click callback pass through unchanged; the class holds no state.
            CategoryQuickRow(categoryCounts, onCategoryClick)
        }
    }
}

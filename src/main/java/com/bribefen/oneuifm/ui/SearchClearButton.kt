/*
 * Shows a ClearIcon button only while the search query is not empty; tapping it sends an empty
 * string to onQueryChange.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SearchClearButton(
    private val query: String,
    private val onQueryChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        if (query.isNotEmpty()) {
            IconButton(
                onClick = { onQueryChange("") },
            ) {
                ClearIcon()
            }
        }
    }
}

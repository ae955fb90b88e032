/*
 * Draws SourceBrowseCard from the app groups, repository and click callback; as a ColumnScope
 * extension, it must be called inside a Column.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.bribefen.oneuifm.AppFileGroup
import com.bribefen.oneuifm.FileRepository

internal class HomeSourceBrowseItem(
    private val appGroups: List<AppFileGroup>,
    private val repo: FileRepository,
    private val onAppClick: (AppFileGroup) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SourceBrowseCard(appGroups, repo, onAppClick)
    }
}

/*
 * Draws the toggle icon for switching between grid and list layouts. It reads gridViewState
 * through isGridView on each composition, so the picture follows the state.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.bribefen.oneuifm.R

private class AppDetailGridViewIcon(
    private val gridViewState: MutableState<Boolean>,
) : @Composable() () -> Unit {

    @Composable
    override fun invoke() {
        // Shows the icon of the mode the view would switch to
        Icon(
            imageVector = if (isGridView(gridViewState)) {
                Icons.Filled.ViewList
            } else {
                Icons.Filled.GridView
            },
            contentDescription = stringResource(R.string.switch_view_mode),
            tint = OneUI.TextPrimary
        )
    }
}

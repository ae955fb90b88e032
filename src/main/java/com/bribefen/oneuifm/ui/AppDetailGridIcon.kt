/*
 * Draws the view-mode toggle icon from a shared MutableState<Boolean>, so reading gridView.value
 * inside invoke makes the icon follow that state.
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

internal class AppDetailGridIcon(
  private val gridView: MutableState<Boolean>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // True shows ViewList and false shows GridView, while the content description stays the same
    // in both states.
    Icon(
      imageVector = if (gridView.value) Icons.Filled.ViewList else Icons.Filled.GridView,
      contentDescription = stringResource(R.string.switch_view_mode),
      tint = OneUI.TextPrimary,
    )
  }
}

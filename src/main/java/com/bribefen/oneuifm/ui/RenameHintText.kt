/*
 * Shows a small hint under a rename field and switches to an error string whenever the current
 * text contains a slash. It reads text.value during composition, so it recomposes as the state
 * changes.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.bribefen.oneuifm.R

@Composable
internal fun RenameHintText(text: MutableState<String>) {
    if (text.value.contains('/')) {
        Text(
            stringResource(R.string.rename_slash_error),
            color = Color(0xFFE53935),
            fontSize = 11.sp
        )
    } else {
        Text(
            stringResource(R.string.rename_hint),
            color = OneUI.TextSecondary,
            fontSize = 11.sp
        )
    }
}

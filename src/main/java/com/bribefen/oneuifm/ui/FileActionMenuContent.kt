/*
 * Builds the body of a per-file action menu: the file name as a bold header, four tappable rows
 * for open, rename, delete and share, a divider, and a right-aligned dismiss button. It holds no
 * state, and each row only forwards its tap to the matching callback, so the caller decides what
 * each action does and whether the menu closes. Rows appear on screen in the order of the
 * OneUIMenuRow calls.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.R

@Composable
internal fun FileActionMenuContent(
    file: FileItem,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onDismiss: () -> Unit
) {
    // Top padding (22dp) is larger than bottom padding (10dp). Horizontal insets are left to the
    // children, so the header and rows each set their own.
    Column(
        modifier = Modifier.padding(top = 22.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Long names are capped at two lines and end in an ellipsis, so the rows below stay in the
        // same place however long the name is.
        Text(
            file.name,
            modifier = Modifier.padding(horizontal = 24.dp),
            color = OneUI.TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Spacer(Modifier.height(16.dp))

        OneUIMenuRow(
            icon = Icons.Filled.OpenInNew,
            iconColor = OneUI.Blue,
            label = stringResource(R.string.open_or_preview),
            labelColor = OneUI.TextPrimary,
            onClick = onOpen
        )
        OneUIMenuRow(
            icon = Icons.Filled.Edit,
            iconColor = Color(0xFF2B7DE9),
            label = stringResource(R.string.rename),
            labelColor = OneUI.TextPrimary,
            onClick = onRename
        )
        // Only this row gives its label the same color literal as its icon, which sets deletion
        // apart from the other actions.
        OneUIMenuRow(
            icon = Icons.Filled.Delete,
            iconColor = Color(0xFFE53935),
            label = stringResource(R.string.delete),
            labelColor = Color(0xFFE53935),
            onClick = onDelete
        )
        OneUIMenuRow(
            icon = Icons.Filled.Share,
            iconColor = Color(0xFF07C160),
            label = stringResource(R.string.wechat_share_more),
            labelColor = OneUI.TextPrimary,
            onClick = onShare
        )

        // The divider takes the theme background color and separates the action rows from the
        // dismiss row.
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp), color = OneUI.Background)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel), color = OneUI.Blue) }
        }
    }
}

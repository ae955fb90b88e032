/*
 * Renders one FileItem as a FileRow inside a padded Column. The three per-file callbacks are
 * wrapped into no-argument lambdas that capture this file, so FileRow calls them without arguments
 * and each tap reports the right item to onShare, onOpen or onFileAction.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

internal class AppDetailFileRow(
    private val file: FileItem,
    private val repo: FileRepository,
    private val onShare: (FileItem) -> Unit,
    private val onOpen: (FileItem) -> Unit,
    private val onFileAction: (FileItem) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Padding is 14dp horizontally and 4dp vertically; Top and Start match Column's own
        // defaults.
        Column(
          modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          // Share, open and action callbacks, in that order.
          FileRow(
            file,
            repo,
            { onShare(file) },
            { onOpen(file) },
            { onFileAction(file) },
          )
        }
    }
  }

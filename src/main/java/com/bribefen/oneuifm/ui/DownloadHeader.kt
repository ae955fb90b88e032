/*
 * Draws the heading of the install-packages section from the apks list, followed by an 8dp gap.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.R

internal class DownloadHeader(
    private val apks: List<FileItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A count suffix appears only when there are packages: three apks give "(3)", and an empty
        // list passes null.
        CardTitle("📦", stringResource(R.string.install_packages),
            if (apks.isNotEmpty()) "(${apks.size})" else null)
        Spacer(Modifier.height(8.dp))
    }
}

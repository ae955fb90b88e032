/*
 * Builds the header for a list of install packages: a CardTitle with a package icon, the
 * install_packages string and an optional count, then an 8 dp gap.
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

/**
 * The count shows only for a non-empty apks list, so three apks give "(3)" and an empty list
 * passes null.
 */
private class DownloadApksHeader(private val apks: List<FileItem>) : @Composable (LazyItemScope) -> Unit { @Composable override fun invoke(scope: LazyItemScope) { CardTitle("📦", stringResource(R.string.install_packages), if (apks.isNotEmpty()) "(${apks.size})" else null); Spacer(Modifier.height(8.dp)) } }

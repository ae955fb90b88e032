/*
 * The Download tab: the files of the Download folder, install packages first under their own
 * title, then every other download.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import com.bribefen.oneuifm.R

/**
 * Files whose folder is Download (or one below it), by the relative path, or by the absolute path
 * where there is no relative path.
 */
internal fun downloadFiles(files: List<FileItem>): List<FileItem> = files.filter { f ->
    f.relativePath?.lowercase()?.startsWith("download/")
        ?: f.absolutePath.lowercase().contains("/download/")
}

@Composable
internal fun DownloadScreen(
    repo: FileRepository,
    files: List<FileItem>,
    onShare: (FileItem) -> Unit,
    onPreview: (FileItem) -> Unit,
    onFileAction: (FileItem) -> Unit,
) {
    val downloads = remember(files) { downloadFiles(files) }
    val apks = remember(downloads) { downloads.filter { it.category == FileCategory.APK } }
    val others = remember(downloads) { downloads.filter { it.category != FileCategory.APK } }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp)) {
        item { DownloadHeader(apks)(this) }
        if (apks.isEmpty()) {
            item { EmptyState(stringResource(R.string.empty_apk_title), stringResource(R.string.empty_apk_sub)) }
        } else {
            items(
                count = apks.size,
                key = DownloadListKey({ it.id }, apks),
                contentType = DownloadListContentType(DownloadListNullContentType, apks),
            ) { index -> with(DownloadItemContent(apks, repo, onShare, onPreview, onFileAction)) { invoke(index) } }
        }
        item {
            Box(Modifier.padding(top = 16.dp, bottom = 8.dp)) {
                CardTitle("📁", stringResource(R.string.tab_download), if (others.isNotEmpty()) "(${others.size})" else null)
            }
        }
        if (others.isEmpty()) {
            item { EmptyState(stringResource(R.string.empty_files_title), stringResource(R.string.empty_files_sub)) }
        } else {
            items(
                count = others.size,
                key = DownloadListKey({ it.id }, others),
                contentType = DownloadListContentType(DownloadListNullContentType, others),
            ) { index -> with(DownloadItemContent(others, repo, onShare, onPreview, onFileAction)) { invoke(index) } }
        }
    }
}

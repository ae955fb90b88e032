/*
 * The two detail screens: the files of one source (AppDetailScreen) and of one category
 * (CategoryDetailScreen). Both have a back button, a title with the file count and a button that
 * switches between a list and a grid; system back also closes them.
 */
package com.bribefen.oneuifm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bribefen.oneuifm.AppFileGroup
import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import com.bribefen.oneuifm.R

/** Back button, title with the file count, and the list/grid toggle. */
@Composable
private fun DetailTopBar(title: String, count: Int, gridView: MutableState<Boolean>, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(OneUI.Background).padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back), tint = OneUI.TextPrimary)
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = OneUI.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(stringResource(R.string.n_files, count), color = OneUI.TextSecondary, fontSize = 12.sp)
        }
        IconButton(onClick = { gridView.value = !gridView.value }) { AppDetailGridIcon(gridView)() }
    }
}

@Composable
internal fun AppDetailScreen(
    app: AppFileGroup,
    repo: FileRepository,
    onShare: (FileItem) -> Unit,
    onPreview: (FileItem) -> Unit,
    onFileAction: (FileItem) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val gridView = remember { mutableStateOf(false) }
    val files = app.files
    Column(Modifier.fillMaxSize()) {
        DetailTopBar(app.appName, files.size, gridView, onBack)
        if (gridView.value) {
            LazyVerticalGrid(GridCells.Adaptive(104.dp), contentPadding = PaddingValues(10.dp)) {
                items(
                    count = files.size,
                    key = AppDetailItemKey({ it.id }, files),
                    span = AppDetailItemSpan({ _, _ -> GridItemSpan(1) }, files),
                    contentType = AppDetailItemContentType(AppDetailNullContentType, files),
                ) { index -> AppDetailItemContent(files, repo, onPreview, onFileAction)(this, index) }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    count = files.size,
                    key = AppDetailListKey({ it.id }, files),
                    contentType = AppDetailListContentType(AppDetailNullContentType, files),
                ) { index -> AppDetailFileRow(files[index], repo, onShare, onPreview, onFileAction)() }
            }
        }
    }
}

@Composable
internal fun CategoryDetailScreen(
    category: FileCategory,
    files: List<FileItem>,
    repo: FileRepository,
    onShare: (FileItem) -> Unit,
    onPreview: (FileItem) -> Unit,
    onFileAction: (FileItem) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val gridView = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        DetailTopBar(stringResource(category.labelRes), files.size, gridView, onBack)
        when {
            files.isEmpty() -> EmptyState(
                stringResource(R.string.empty_category_title), stringResource(R.string.empty_category_sub),
            )
            gridView.value -> LazyVerticalGrid(GridCells.Adaptive(104.dp), contentPadding = PaddingValues(10.dp)) {
                items(
                    count = files.size,
                    key = CategoryListKey({ it.id }, files),
                    contentType = CategoryListContentType(CategoryListNullContentType, files),
                ) { index -> CategoryGridItem(files, repo, onPreview, onFileAction)(this, index) }
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
                items(
                    count = files.size,
                    key = CategoryListKey({ it.id }, files),
                    contentType = CategoryListContentType(CategoryListNullContentType, files),
                ) { index -> CategoryListItem(files, repo, onShare, onPreview, onFileAction)(this, index) }
            }
        }
    }
}

/** The padded FileRow inside one category list card. */
@Composable
internal fun CategoryDetailSurfaceContent(
    item: FileItem,
    repo: FileRepository,
    onShare: (FileItem) -> Unit,
    onOpen: (FileItem) -> Unit,
    onFileAction: (FileItem) -> Unit,
) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
        FileRow(item, repo, { onShare(item) }, { onOpen(item) }, { onFileAction(item) })
    }
}

/*
 * The shared building blocks of every file list: a list row and a grid cell for one file, the
 * coloured file-type icon that stands in for a thumbnail, and the card, title and empty-state
 * pieces the screens are made of.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import com.bribefen.oneuifm.PerformanceTier
import com.bribefen.oneuifm.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One file as a row: thumbnail, name, size and date, a share button and a more button. A tap
 * opens the file; a long press calls onLongClick, or onMoreClick when none is given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileRow(
    item: FileItem,
    repository: FileRepository,
    onShare: () -> Unit,
    onClick: () -> Unit,
    onMoreClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick ?: onMoreClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FileThumbnail(item, 44, Modifier.clip(RoundedCornerShape(10.dp)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, color = OneUI.TextPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${repository.formatSize(item.size)} · ${remember(item.dateModified) { formatDate(item.dateModified) }}",
                color = OneUI.TextSecondary, fontSize = 12.sp, maxLines = 1,
            )
        }
        IconButton(onClick = onShare) {
            Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.share_cd), tint = OneUI.Blue)
        }
        IconButton(onClick = onMoreClick) {
            Icon(Icons.Filled.MoreVert, contentDescription = null, tint = OneUI.TextSecondary)
        }
    }
}

private fun formatDate(millis: Long): String =
    SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date(millis))

/** One file as a square grid cell with its name; a tap opens it, a long press opens its menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GridFileCell(
    file: FileItem,
    repo: FileRepository,
    onOpen: (FileItem) -> Unit,
    onFileAction: (FileItem) -> Unit,
) {
    Column(
        Modifier
            .combinedClickable(onClick = { onOpen(file) }, onLongClick = { onFileAction(file) })
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FileThumbnail(file, null, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)))
        Spacer(Modifier.height(4.dp))
        Text(file.name, color = OneUI.TextPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(repo.formatSize(file.size), color = OneUI.TextSecondary, fontSize = 10.sp, maxLines = 1)
    }
}

/** A rounded square in the category's colour showing the file's extension, or its first letter. */
@Composable
fun FileTypeIcon(category: FileCategory, size: Int, name: String) {
    val ext = name.substringAfterLast('.', "").take(4).uppercase()
    val label = ext.ifEmpty { name.take(1).uppercase() }
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape((size / 4).dp)).background(categoryColor(category)),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = (size / 4).sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** A section title: an emoji, a bold title and an optional grey suffix such as a count. */
@Composable
fun CardTitle(emoji: String, title: String, suffix: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 16.sp)
        Spacer(Modifier.width(6.dp))
        Text(title, color = OneUI.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (suffix != null) {
            Spacer(Modifier.width(4.dp))
            Text(suffix, color = OneUI.TextSecondary, fontSize = 14.sp)
        }
    }
}

/** A rounded card on the muted surface colour, with the tier's shadow. */
@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = OneUI.SurfaceAlt,
        shadowElevation = PerformanceTier.cardShadowDp.dp,
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** A centred title and subtitle for a list with nothing in it. */
@Composable
fun EmptyState(title: String, sub: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, color = OneUI.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(sub, color = OneUI.TextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun ClearIcon() {
    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.clear), tint = OneUI.TextSecondary)
}

/** True while the detail screen shows a grid. */
internal fun isGridView(state: MutableState<Boolean>): Boolean = state.value

/*
 * The dialogs of the main screen: image preview, the per-file action menu, delete confirmation,
 * rename, and the self-update offer.
 */
package com.bribefen.oneuifm.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.bribefen.oneuifm.AppUpdater
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import com.bribefen.oneuifm.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes the image at [path] with the largest power-of-two inSampleSize that brings its longest
 * side to at most [maxSide]; null when the file is not a readable image.
 */
internal fun decodeSampledBitmap(path: String, maxSide: Int): Bitmap? = try {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        null
    } else {
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }
} catch (_: Throwable) {
    null
}

@Composable
internal fun ImagePreviewDialog(
    file: FileItem,
    repo: FileRepository,
    onDismiss: () -> Unit,
    onOpenSystem: () -> Unit,
    onRequestRename: () -> Unit,
    onRequestDelete: () -> Unit,
    onRequestShareWeChat: () -> Unit,
) {
    val bitmap = remember(file.id, file.absolutePath) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(file.id, file.absolutePath) {
        withContext(Dispatchers.IO) { loadPreviewBitmap(file, bitmap) }
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = Color.White) {
            Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                val image = bitmap.value
                Box(Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 420.dp), contentAlignment = Alignment.Center) {
                    if (image != null) {
                        Image(
                            remember(image) { image.asImageBitmap() }, contentDescription = file.name,
                            modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit,
                        )
                    } else {
                        FileThumbnail(file, 120)
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text(file.name, color = OneUI.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                Text(repo.formatSize(file.size), color = OneUI.TextSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    TextButton(onClick = onOpenSystem) { Text(stringResource(R.string.open), color = OneUI.Blue) }
                    TextButton(onClick = onRequestRename) { Text(stringResource(R.string.rename), color = OneUI.Blue) }
                    TextButton(onClick = onRequestDelete) { Text(stringResource(R.string.delete), color = Color(0xFFE53935)) }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    TextButton(onClick = onRequestShareWeChat) { Text(stringResource(R.string.wechat_share), color = Color(0xFF07C160)) }
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.close), color = OneUI.TextSecondary) }
                }
            }
        }
    }
}

@Composable
internal fun FileActionMenuDialog(
    file: FileItem,
    onDismiss: () -> Unit,
    onPreview: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onShareWeChat: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = Color.White) {
            FileActionMenuContent(file, onPreview, onRename, onDelete, onShareWeChat, onDismiss)
        }
    }
}

/** One tappable menu line: a tinted icon and a label. */
@Composable
internal fun OneUIMenuRow(icon: ImageVector, iconColor: Color, label: String, labelColor: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = iconColor)
        Spacer(Modifier.width(16.dp))
        Text(label, color = labelColor, fontSize = 15.sp)
    }
}

@Composable
internal fun DeleteConfirmDialog(file: FileItem, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        title = { Text(stringResource(R.string.delete_title)) },
        text = { Text(stringResource(R.string.delete_confirm_body, file.name)) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.confirm), color = Color(0xFFE53935)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel), color = OneUI.TextSecondary) }
        },
    )
}

/** A new name is taken when it is not blank, differs from the current one and holds no '/'. */
internal fun isValidNewName(current: String, newName: String): Boolean =
    newName.isNotBlank() && newName.trim() != current && '/' !in newName

@Composable
internal fun RenameDialog(file: FileItem, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    val text = remember(file.id) { mutableStateOf(file.name) }
    val valid = isValidNewName(file.name, text.value)
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        title = { Text(stringResource(R.string.rename_title)) },
        text = {
            Column {
                OutlinedTextField(value = text.value, onValueChange = { text.value = it }, singleLine = true)
                Spacer(Modifier.height(6.dp))
                RenameHintText(text)
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text.value.trim()) }, enabled = valid) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel), color = OneUI.TextSecondary) }
        },
    )
}

/** Offers a newer version; while it downloads the dialog shows the percent and stays open. */
@Composable
internal fun UpdateDialog(
    info: AppUpdater.UpdateInfo,
    isDownloading: Boolean,
    progress: Int,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        containerColor = Color.White,
        title = { Text("发现新版本 ${info.versionName}") },
        text = {
            Column {
                if (info.notes.isNotBlank()) Text(info.notes, color = OneUI.TextSecondary)
                if (isDownloading) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth(), color = OneUI.Blue)
                    Text("下载中 $progress%", color = OneUI.TextSecondary, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !isDownloading) { Text("立即更新") }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !isDownloading) { Text(stringResource(R.string.cancel)) }
        },
    )
}

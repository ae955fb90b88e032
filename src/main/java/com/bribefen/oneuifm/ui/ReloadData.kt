/*
 * Holds one reload's results. catFiles is null when no category was selected.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.AppFileGroup
import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem

data class ReloadData(
    val snapshot: List<FileItem>,
    val recent: List<FileItem>,
    val counts: Map<FileCategory, Int>,
    val groups: List<AppFileGroup>,
    val catFiles: List<FileItem>?,
)

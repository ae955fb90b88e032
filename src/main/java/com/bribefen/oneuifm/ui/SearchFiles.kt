/*
 * Keeps files whose name contains query, ignoring case, so an empty query keeps every file.
 */
package com.bribefen.oneuifm.ui

import com.bribefen.oneuifm.FileItem

internal fun searchFiles(
    files: List<FileItem>,
    query: String,
): List<FileItem> = files.filter { it.name.contains(query, ignoreCase = true) }

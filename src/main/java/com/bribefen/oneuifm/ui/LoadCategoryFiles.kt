/*
 * Filters the full file list down to one category off the main thread, then publishes the result
 * only if that category is still selected.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.runtime.MutableState
import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCategoryFiles(
    category: FileCategory,
    allFiles: MutableState<List<FileItem>>,
    selectedCategory: MutableState<FileCategory?>,
    categoryFiles: MutableState<List<FileItem>>,
) {
    // The filter runs on Dispatchers.Default, and the state writes below happen back on the
    // caller's context.
    val result = withContext(Dispatchers.Default) {
        allFiles.value.filter { it.category == category }
    }
    // The user may have switched category while the list was being built.
    if (selectedCategory.value != category) return
    categoryFiles.value = result
}

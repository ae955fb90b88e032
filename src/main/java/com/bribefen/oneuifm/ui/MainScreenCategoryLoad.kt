/*
 * Fills the category view from files that are already loaded. It picks one category's files from
 * allFiles and keeps at most PerformanceTier.categoryPageLimit of them, then publishes that list
 * to categoryFiles.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.runtime.MutableState
import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.PerformanceTier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainScreenCategoryLoad(
    private val cat: FileCategory,
    private val allFiles: MutableState<List<FileItem>>,
    private val selectedCategory: MutableState<FileCategory?>,
    private val categoryFiles: MutableState<List<FileItem>>,
) {
    suspend operator fun invoke() {
        // The filtering runs on the Default dispatcher, so a large file list does not block the
        // caller's thread.
        val filtered = withContext(Dispatchers.Default) {
            allFiles.value.filter { it.category == cat }.take(PerformanceTier.categoryPageLimit)
        }
        // Only apply the result if the user is still looking at this category
        if (selectedCategory.value == cat) {
            categoryFiles.value = filtered
        }
    }
}

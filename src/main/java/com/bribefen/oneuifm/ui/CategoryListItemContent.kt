/*
 * Draws one list entry by index: items[index] is shown by FileRow inside a full-width white card
 * with 16 dp rounded corners and 14 dp horizontal, 4 dp vertical padding, and an 8 dp spacer
 * follows.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository

/**
 * Each lambda given to FileRow captures this row's item, so its events reach onShare, onOpen or
 * onFileAction with the right file; the Spacer sits outside the Surface, so cards are separated by
 * 8 dp of uncoloured space.
 */
private class CategoryListItemContent(private val items: List<FileItem>, private val repo: FileRepository, private val onShare: (FileItem) -> Unit, private val onOpen: (FileItem) -> Unit, private val onFileAction: (FileItem) -> Unit) : @Composable (LazyItemScope, Int) -> Unit { @Composable override fun invoke(scope: LazyItemScope, index: Int) { val item = items[index]; Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), Color.White) { Column(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) { FileRow(item, repo, { onShare(item) }, { onOpen(item) }, { onFileAction(item) }, null) } }; Spacer(Modifier.height(8.dp)) } }

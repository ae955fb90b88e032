/*
 * The Search tab: a query field with a clear button over the files whose names contain the query.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import com.bribefen.oneuifm.R

/**
 * Shows the search field over the matches for query among allFiles. The screen keeps no text of
 * its own: the field shows whatever query the caller passes, and each keystroke goes out through
 * onQueryChange, so the query can outlast this screen if the caller keeps it.
 */
@Composable
internal fun SearchScreen(
    repo: FileRepository,
    allFiles: List<FileItem>,
    query: String,
    onQueryChange: (String) -> Unit,
    onShare: (FileItem) -> Unit,
    onPreview: (FileItem) -> Unit,
    onFileAction: (FileItem) -> Unit,
) {
    // Keyed on both inputs, so the search reruns only when the file list or the query changes, not
    // on every recomposition.
    val results = remember(allFiles, query) { searchFiles(allFiles, query) }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            placeholder = { Text(stringResource(R.string.search_hint)) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = OneUI.TextSecondary) },
            trailingIcon = { SearchClearButton(query, onQueryChange)() },
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
        )
        // An empty result, whether nothing matches or allFiles is empty, shows the empty-search
        // message in place of the list.
        if (results.isEmpty()) {
            EmptyState(stringResource(R.string.empty_search_title), stringResource(R.string.empty_search_sub))
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp)) {
                // Each row is keyed by its file's id, so ids must be unique within results or
                // LazyColumn throws; every row gets the null content type.
                items(
                    count = results.size,
                    key = ItemKeyAt({ it.id }, results),
                    contentType = ItemContentTypeAt(NullItemContentType, results),
                ) { index -> with(SearchItemContent(results, repo, onShare, onPreview, onFileAction)) { invoke(index) } }
            }
        }
    }
}

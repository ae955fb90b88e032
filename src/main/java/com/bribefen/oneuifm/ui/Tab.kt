/*
 * Defines the fixed set of app tabs, each pairing a label string resource with a filled Material
 * icon.
 */
package com.bribefen.oneuifm.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector
import com.bribefen.oneuifm.R

/**
 * Entries get ordinals in declaration order, so reordering them changes any ordinal-based index.
 */
enum class Tab(@StringRes val labelRes: Int, val icon: ImageVector) {
    HOME(R.string.tab_home, Icons.Filled.Home),
    DOWNLOAD(R.string.tab_download, Icons.Filled.Download),
    SEARCH(R.string.tab_search, Icons.Filled.Search)
}

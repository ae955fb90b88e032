/*
 * Wraps BlueHeader as one lazy-list item, passing on the reload callback.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeHeaderItem(
    private val onReload: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        BlueHeader(onReload)
    }
}

/*
 * Shows the main screen's bottom tab bar only while no app group and no category is open, so
 * opening either one hides it. The bar is a flat, white, 66 dp strip whose items read and switch
 * the shared tab state.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bribefen.oneuifm.AppFileGroup
import com.bribefen.oneuifm.FileCategory

internal class MainScreenNavigationBarContent(
    private val selectedApp: MutableState<AppFileGroup?>,
    private val selectedCategory: MutableState<FileCategory?>,
    private val tab: MutableState<Tab>,
) {
    @Composable
    operator fun invoke() {
        if (selectedApp.value == null && selectedCategory.value == null) {
            NavigationBar(
                modifier = Modifier.height(66.dp),
                containerColor = Color.White,
                tonalElevation = 0.dp,
            ) {
                MainScreenTabItems(tab)
            }
        }
    }
}

/*
 * The launcher activity: classifies the device once, then shows the main screen in the OneUI
 * theme.
 */
package com.bribefen.oneuifm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.bribefen.oneuifm.ui.MainScreen
import com.bribefen.oneuifm.ui.OneUITheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PerformanceTier.detect(this)
        setContent { OneUITheme { MainScreen() } }
    }
}

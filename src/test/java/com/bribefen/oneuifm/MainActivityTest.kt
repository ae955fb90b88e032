/*
 * Launches the app with one camera photo and checks the title and the three bottom tabs, with home
 * selected.
 */
package com.bribefen.oneuifm

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val app = AppRule { file("DCIM/Camera/IMG_1.jpg", 2048) }

    @Test fun startsOnHomeWithThreeTabs() {
        // Waits for the listing first, so the checks run on the loaded home screen.
        app.awaitText("IMG_1.jpg")
        app.compose.onNodeWithText("文件管理").assertIsDisplayed()
        app.compose.onNodeWithText("首页").assertIsDisplayed().assertIsSelected()
        app.compose.onNodeWithText("下载").assertIsDisplayed()
        app.compose.onNodeWithText("搜索").assertIsDisplayed()
    }
}

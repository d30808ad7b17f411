/*
 * Checks that the main screen opens on home with all five tab labels present, then taps each tab
 * in turn, ending back on 首页, and waits for a text that only that tab's screen shows.
 */
package com.torrino.live

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.torrino.live.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test fun startsOnHomeAndEachTabShowsItsScreen() {
        launch(MainActivity::class.java)
        listOf("首页", "直播", "赛程", "聊天", "我的").forEach { compose.onNodeWithText(it).assertExists() }
        waitFor("赛事预告")
        for ((tab, screen) in listOf("直播" to "正在直播", "赛程" to "赛程预告", "聊天" to "搜索群聊", "我的" to "成长等级", "首页" to "赛事预告")) {
            compose.onNodeWithText(tab).performClick()
            waitFor(screen)
            assertTrue(shows(screen))
        }
    }
}

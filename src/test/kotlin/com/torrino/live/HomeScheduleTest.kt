/*
 * Tests the home, live, schedule and search screens against the stub's rooms and events. The UI
 * tests launch an activity, wait for stub data to show, and check either the texts on screen, the
 * intents the app started, or how many requests the stub recorded. The last two tests call the
 * schedule helpers directly: sameDay and dayChip, and the private stateColor through reflection.
 * They also render EventCard with odd data to check its fallback labels.
 */
package com.torrino.live

import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.torrino.live.data.EventItem
import com.torrino.live.ui.EventCard
import com.torrino.live.ui.LoginActivity
import com.torrino.live.ui.MainActivity
import com.torrino.live.ui.PlayerActivity
import com.torrino.live.ui.SearchActivity
import com.torrino.live.ui.dayChip
import com.torrino.live.ui.sameDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class HomeScheduleTest : AppTest() {
    @Test fun homeShowsBannersMatchesAndRoomsAndGoesToTheSchedule() {
        launch(MainActivity::class.java)
        waitFor("欧冠之夜")
        // Match cards join the two team names with "  VS  ", two spaces on each side, as the
        // EventCard checks below also expect.
        waitFor("  VS  ")
        // the first banner and the first room card share the room's name
        assertEquals(2, compose.onAllNodesWithText("英超焦点战").fetchSemanticsNodes().size)
        // only live rooms are listed, as on the 直播 tab: the offline one would sit beside the last
        val home = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("正在直播")))
        // Scrolling to the last live room brings its neighbours into composition, so the shows()
        // check that follows would see 经典回放 if it were listed.
        home.performScrollToNode(hasText("体育杂谈"))
        assertFalse(shows("经典回放"))
        home.performScrollToNode(hasText("全部赛程 ›"))
        compose.onNodeWithText("全部赛程 ›").performClick()
        waitFor("今天起 7 天赛事安排")
    }

    @Test fun aCategoryShowsOnlyItsLiveRoomsAndATapOpensThePlayer() {
        launch(MainActivity::class.java)
        compose.onNodeWithText("直播").performClick()
        compose.onNodeWithText("综合").performClick()
        waitFor("体育杂谈")
        // The category view must also leave offline rooms out.
        assertFalse("offline rooms are left out", shows("经典回放"))
        compose.onNodeWithText("篮球").performClick()
        waitFor("NBA 季后赛")
        assertFalse(shows("英超焦点战"))
        compose.onNodeWithText("NBA 季后赛").performClick()
        val intent = started()!!
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        // The player is opened with the room's stream key as a string extra.
        assertEquals("bb_nba", intent.getStringExtra("stream"))
    }

    @Test fun searchListsTheMatchesAndIgnoresABlankKeyword() {
        launch(SearchActivity::class.java)
        // Searching with an empty box must show only the prompt and send no request.
        compose.onNodeWithText("搜索").performClick()
        compose.waitForIdle()
        assertTrue(shows("输入关键词搜索直播间"))
        assertEquals(0, requested("GET /api/search.php"))
        // The keyword 篮板 must find the NBA room and leave the football one out.
        compose.onNode(hasSetTextAction()).performTextInput("篮板")
        compose.onNodeWithText("搜索").performClick()
        waitFor("NBA 季后赛")
        assertFalse(shows("英超焦点战"))
        compose.onNodeWithText("NBA 季后赛").performClick()
        assertEquals("bb_nba", started()!!.getStringExtra("stream"))
    }

    @Test fun bookingAnUpcomingMatchMarksItAndAGuestIsSentToLogin() {
        launch(MainActivity::class.java)
        compose.onNodeWithText("赛程").performClick()
        waitFor("今天起")
        compose.onNodeWithText("明天").performClick()
        waitFor("皇马  VS  拜仁")
        // A guest's booking tap opens login and posts nothing.
        compose.onAllNodesWithText("预约").onFirst().performClick()
        assertEquals(LoginActivity::class.java.name, started()!!.component!!.className)
        assertEquals(0, requested("POST /api/app/events.php"))

        // login() only stores a session; the screen stays open, and the same button now posts the
        // booking once.
        login()
        compose.onAllNodesWithText("预约").onFirst().performClick()
        waitFor("已预约")
        assertEquals(1, requested("POST /api/app/events.php"))
        // the booking is the server's too: a reload still shows it
        compose.onNodeWithText("刷新").performClick()
        compose.onNodeWithText("明天").performClick()
        waitFor("已预约")
    }

    @Test fun daysMatchAcrossMonthEndsAndChipsAreLabelled() {
        // Formats the local date offset days from now as "yyyy-MM-dd 20:00:00", the string form
        // sameDay is given.
        fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DATE, offset) }
            .let { "%04d-%02d-%02d 20:00:00".format(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DATE)) }
        // 40 days always cross a month end
        for (i in 0..40) {
            // For every offset from 0 to 40, sameDay must accept its own offset and reject the
            // next one.
            assertTrue(sameDay(day(i), i))
            assertFalse(sameDay(day(i), i + 1))
        }
        // A string too short to hold a full date never matches a day.
        assertFalse(sameDay("2026-12", 0))
        assertEquals("今天", dayChip(0))
        assertEquals("明天", dayChip(1))
        // After tomorrow a chip shows MM-dd, which is characters 5 to 10 of the date string, for
        // example "2026-03-09 20:00:00" gives "03-09".
        assertEquals(day(2).substring(5, 10), dayChip(2))
    }

    @Test fun eventCardsFallBackForUnknownStatesAndLabels() {
        // Kotlin places the top-level functions of ScheduleScreen.kt in class ScheduleScreenKt, so
        // the private stateColor is reached by reflection and invoked with a null receiver.
        val stateColor = Class.forName("com.torrino.live.ui.ScheduleScreenKt").getDeclaredMethod("stateColor", String::class.java)
            .apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        fun colors(state: String) = stateColor.invoke(null, state) as Pair<Color, Color>
        // An unknown state must get the same colour pair as upcoming.
        assertEquals(colors("upcoming"), colors("no-such-state"))
        assertFalse(colors("live") == colors("upcoming"))

        launch(MainActivity::class.java).onActivity {
            // Replaces the activity's content with three bare cards, so only their own labels are
            // on screen.
            it.setContent {
                androidx.compose.foundation.layout.Column {
                    // An unrecognised state with only a home team given.
                    EventCard(EventItem(id = 1, state = "odd", homeTeam = "甲"), {}, {})
                    EventCard(EventItem(id = 2, state = "ended", status = "完场", awayTeam = "乙"), {}, {})
                    EventCard(EventItem(id = 3, state = "upcoming", stateText = "即将开始", booked = 1), {}, {})
                }
            }
        }
        compose.waitForIdle()
        // Each fallback label must appear somewhere, and a missing team name shows as "-" on
        // either side of "  VS  ".
        listOf("未开始", "已开赛", "完场", "已结束", "即将开始", "已预约", "甲  VS  -", "-  VS  乙").forEach { assertTrue(it, shows(it)) }
    }
}

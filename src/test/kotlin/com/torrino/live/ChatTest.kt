/*
 * Tests the chat features under Robolectric against the stub backend set up by AppTest. It covers
 * the chat tab's room filter and its navigation to rooms and friends, group and private screens
 * that pick up other users' messages by polling, the refusal of a missing peer, and the
 * time-divider rule. Tests that need a session log in through the stub first. They then drive
 * Compose nodes and check the intents the app started or the requests the stub recorded.
 */
package com.torrino.live

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.torrino.live.data.ImMsg
import com.torrino.live.ui.ChatRoomActivity
import com.torrino.live.ui.MainActivity
import com.torrino.live.ui.PrivateChatActivity
import com.torrino.live.ui.needTimeDivider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    /**
     * Matches whole texts only, unlike shows(), which matches substrings, so a message listed
     * twice is counted twice.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun theChatTabListsRoomsFiltersThemAndOpensThemAndFriends() {
        login()
        launch(MainActivity::class.java)
        compose.onNodeWithText("聊天").performClick()
        waitFor("篮球夜话")
        assertTrue(shows("U8球迷大本营"))
        // The tab's only text field is the room search, and typing 篮球 must hide every room whose
        // name lacks it.
        compose.onNode(hasSetTextAction()).performTextInput("篮球")
        compose.waitUntil { !shows("U8球迷大本营") }
        compose.onNodeWithText("篮球夜话").performClick()
        // started() returns the activity launched last, so it is read right after each tap.
        started()!!.let {
            assertEquals(ChatRoomActivity::class.java.name, it.component!!.className)
            assertEquals(2, it.getIntExtra("room_id", 0))
        }
        // Clears the room filter before switching to the friends list.
        compose.onNodeWithText("清除").performClick()
        compose.onNodeWithText("好友").performClick()
        waitFor("U8客服")
        compose.onNodeWithText("U8客服").performClick()
        started()!!.let {
            assertEquals(PrivateChatActivity::class.java.name, it.component!!.className)
            assertEquals(10, it.getIntExtra("peer_id", 0))
        }
    }

    @Test fun aGroupMessageIsListedOnceAfterThePollAndOthersArriveByPolling() {
        login()
        launch(ChatRoomActivity::class.java) { putExtra("room_id", 1); putExtra("name", "U8球迷大本营"); putExtra("members", 3) }
        waitFor("欢迎来到球迷大本营")
        compose.onNodeWithText("发送").performClick()
        // Tapping send with an empty box must post nothing at all.
        assertEquals("blank input is not sent", 0, requested("POST /api/im.php"))
        compose.onNode(hasSetTextAction()).performTextInput("hello")
        compose.onNodeWithText("发送").performClick()
        waitFor("hello")
        // The second user posts through its own client and cookie, so this message can reach the
        // screen only through the room's poll.
        OtherUser("13700000001").post("/api/im.php?action=send", "room_id" to "1", "content" to "欢迎新人")
        waitFor("欢迎新人")
        // later polls bring nothing twice
        Thread.sleep(3500)
        compose.waitForIdle()
        assertEquals(1, count("hello"))
        assertEquals(1, count("欢迎新人"))
    }

    @Test fun aPrivateMessageIsListedAndTheReplyArrivesByThePoll() {
        login()
        val friend = OtherUser("13700000002")
        launch(PrivateChatActivity::class.java) { putExtra("peer_id", friend.uid); putExtra("name", "用户0002") }
        waitFor("还没有聊天记录")
        compose.onNode(hasSetTextAction()).performTextInput("你好")
        // On the private screen the send control is an icon described as "send", not a text
        // button.
        compose.onNodeWithText("发送").assertDoesNotExist()
        compose.onNode(androidx.compose.ui.test.hasContentDescription("send")).performClick()
        waitFor("你好")
        // The reply is addressed to the default login's uid, which the stub derives from the phone
        // number.
        friend.post("/api/im.php?action=send_private", "peer_id" to stub.uidOf("13912345678").toString(), "content" to "收到")
        waitFor("收到")
        assertEquals(1, count("你好"))
    }

    @Test fun aNonPositivePeerIsRefusedWithoutARequest() {
        login()
        // A peer_id of 0 must be refused on screen before any GET to im.php.
        launch(PrivateChatActivity::class.java) { putExtra("peer_id", 0) }
        waitFor("好友信息缺失")
        assertEquals(0, requested("GET /api/im.php"))
    }

    @Test fun timeDividersSeparateMessagesFiveMinutesApart() {
        // Builds messages that differ only in ts.
        val at = { ts: Long -> ImMsg(ts = ts) }
        assertTrue(needTimeDivider(null, at(1000)))
        // A gap of 1299 − 1000 = 299 gets no divider and 1300 − 1000 = 300 gets one, while a
        // missing previous message always gets one.
        assertFalse(needTimeDivider(at(1000), at(1299)))
        assertTrue(needTimeDivider(at(1000), at(1300)))
    }
}

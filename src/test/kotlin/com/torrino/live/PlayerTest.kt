/*
 * Drives the player screen against the stub backend. Each test opens PlayerActivity for a stream
 * key through open(), which also waits for the anchor name and the first chat socket request. The
 * test then acts through Compose semantics and checks the screen, the shared player object, Api
 * calls and the recorded request log. Guest actions are expected to start LoginActivity; after a
 * login the player goes to the background and back, and the tests wait for a second /wss request
 * before relying on the new socket. OtherUser posts play other viewers and the anchor.
 */
package com.torrino.live

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.torrino.live.core.Api
import com.torrino.live.ui.LoginActivity
import com.torrino.live.ui.PlayerActivity
import com.torrino.live.ui.PlayerPip
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTest : AppTest() {
    /**
     * Waits for the anchor nickname of fb_epl (user 1001 in the stub) and for exactly one GET
     * /wss, so the socket is requested before a test sends or expects messages; returns the
     * scenario for lifecycle moves.
     */
    private fun open(stream: String = "fb_epl") =
        launch(PlayerActivity::class.java) { putExtra("stream", stream); putExtra("title", "t") }
            .also { waitFor("老K说球"); until { requested("GET /wss") == 1 } }

    /** The player goes to the background (to the login page, say) and comes back to the front. */
    private fun backAndForth(player: ActivityScenario<PlayerActivity>) {
        // The gift test relies on this stop and resume to make the player request a new socket
        // after login, and then waits for GET /wss to reach 2.
        player.moveToState(Lifecycle.State.CREATED)
        player.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * onNode fails on interaction unless exactly one node has a set-text action, so this assumes a
     * single text field on screen.
     */
    private fun input() = compose.onNode(hasSetTextAction())

    /**
     * Matches whole texts only, not substrings, so a node reading 送出 玫瑰 x20 is not counted as 玫瑰
     * x20.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun theStreamInfoReachesThePlayer() {
        open()
        assertTrue(shows("今晚 8 点英超直播"))
        // The stub builds the FLV url from the request's Host, which is its own localhost:PORT
        // domain.
        val url = "https://${stub.domain}/live/fb_epl.flv"
        val exo = PlayerPip.exo!!
        assertEquals(url, exo.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(exo.playWhenReady)
        assertEquals(url, Api.cachedStreamUrl("fb_epl"))
        // a tap on the picture pauses, the button plays again
        compose.onNodeWithText("英超焦点战").performClick()
        until { !exo.playWhenReady }
        compose.onNode(androidx.compose.ui.test.hasContentDescription("play")).performClick()
        until { exo.playWhenReady }
    }

    @Test fun aChatMessageComesBackOverTheWebSocketAndBlankIsNotSent() {
        login()
        open()
        waitFor("欢迎来到 英超焦点战")
        // Tapped while the field is empty; the history check at the end shows that nothing was
        // sent.
        compose.onNodeWithText("发送").performClick()
        input().performTextInput("大家好")
        compose.onNodeWithText("发送").performClick()
        waitFor("大家好")
        // The stub names a new account 用户 plus the phone's last four digits. The first match must
        // be exactly that name with a trailing space, so the name is a separate text from the
        // message.
        assertEquals("用户5678 ", compose.onAllNodesWithText("用户5678", substring = true).fetchSemanticsNodes().first()
            .config.getOrNull(SemanticsProperties.Text)!!.first().text)
        // danmaku mode sends a danmaku, which comes back as one too
        compose.onNodeWithText("聊").performClick()
        input().performTextInput("666")
        compose.onNodeWithText("发送").performClick()
        waitFor("666")
        val history = kotlinx.coroutines.runBlocking { Api.chatHistory("room_1") }
        // drop(1) skips the seeded welcome line. Exactly these two rows in this order mean the
        // blank tap sent nothing and the second line kept its danmaku type.
        assertEquals(listOf("message" to "大家好", "danmaku" to "666"), history.drop(1).map { it.type to it.msg })
    }

    @Test fun emojisAreCappedAt200Characters() {
        open()
        // 199 units plus 😊 and 👍 (each a surrogate pair, two UTF-16 units) would make 203; the
        // field must end at exactly 200.
        input().performTextInput("a".repeat(199))
        compose.onNodeWithText("😊").performClick()
        compose.onNodeWithText("👍").performClick()
        compose.waitForIdle()
        val text = input().fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)!!.text
        assertEquals(200, text.length)
    }

    @Test fun aGiftChangesTheRankAndAGuestIsSentToLogin() {
        val player = open()
        compose.onNodeWithText("🎁").performClick()
        waitFor("玫瑰")
        compose.onNodeWithText("玫瑰").performClick()
        // A guest's gift tap opens login rather than sending.
        assertEquals(LoginActivity::class.java.name, started()!!.component!!.className)

        login()
        backAndForth(player)
        // The stub binds each socket token to the uid known when the token was issued, so the
        // socket requested after login is the user's.
        until { requested("GET /wss") == 2 }
        // A new stub account starts with 100 coins and 跑车 costs 50, so this send succeeds.
        compose.onNodeWithText("跑车").performClick()
        waitFor("送出 跑车 x1")
        // the socket's echo of my own gift draws no second banner
        assertFalse(shows("用户5678 送出"))
        // another viewer's gift: the banner names the gift, the chat row keeps the line
        OtherUser("13800002222").post("/api/gift.php",
            """{"room_id":"room_1","gift_id":1,"quantity":20}""".toRequestBody("application/json".toMediaType()))
        // The other phone gets account 用户2222; 20 roses at 1 coin each cost 20.
        waitFor("用户2222 送出")
        assertEquals(1, count("玫瑰 x20"))
        assertTrue(shows("送出 玫瑰 x20"))
        compose.onNodeWithText("榜单").performClick()
        waitFor("用户5678")
        // Rows sort by amount: 用户5678 spent 50 and 用户2222 spent 20, so 50 金币 must show.
        assertTrue(shows("50 金币"))
    }

    @Test fun aGuestLogsInFromThePlayerThenChatsAndFollowsAsTheUser() {
        val followed = hasText("已关注") and hasClickAction()
        // the user already follows the anchor, from another client
        OtherUser("13912345678").post("/api/follow.php", "action" to "toggle", "anchor_id" to "1001")
        val player = open()
        compose.onNodeWithText("+ 关注").performClick()
        assertEquals(LoginActivity::class.java.name, started()!!.component!!.className)
        // The one POST counted is the other client's toggle above, so the guest's tap posted
        // nothing before opening login.
        assertEquals(1, requested("POST /api/follow.php"))

        player.moveToState(Lifecycle.State.CREATED)
        val page = launch(LoginActivity::class.java)
        // The unmerged tree exposes the placeholder as a descendant of the phone field.
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText("请输入手机号")), useUnmergedTree = true).performTextInput("13912345678")
        compose.onNodeWithText("登 录").performClick()
        until { Api.isLoggedIn() }
        page.close()
        player.moveToState(Lifecycle.State.RESUMED)
        // the button shows what the backend holds
        compose.waitUntil(15_000) { compose.onAllNodes(followed).fetchSemanticsNodes().isNotEmpty() }
        until { requested("GET /wss") == 2 }
        input().performTextInput("大家好")
        compose.onNodeWithText("发送").performClick()
        waitFor("用户5678 ")
        assertTrue(shows("大家好"))

        compose.onNode(followed).performClick()
        waitFor("已取消关注")
        assertTrue(shows("+ 关注"))
        // The stub's toggle removes an existing follow and answers 已取消关注, and followStatus then
        // reads false.
        assertFalse(kotlinx.coroutines.runBlocking { Api.followStatus(1001) })
    }

    @Test fun aPrivateMessageToTheAnchorIsListed() {
        login()
        open()
        compose.onNodeWithText("私聊").performClick()
        waitFor("与老K说球私聊")
        input().performTextInput("在吗")
        compose.onNodeWithText("发送").performClick()
        waitFor("在吗")
        until { requested("GET /api/pm.php") == 2 }
        // After two conversation loads, the sent line must still appear only once.
        assertEquals(1, count("在吗"))
        // the anchor answers on its own client; the list shows it when the pane opens again
        val anchor = OtherUser("13800001001")
        anchor.post("/api/im.php?action=send_private", "peer_id" to stub.uidOf("13912345678").toString(), "content" to "你好呀")
        compose.onNodeWithText("聊天").performClick()
        compose.onNodeWithText("私聊").performClick()
        waitFor("你好呀")
    }
}

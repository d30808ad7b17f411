/*
 * Wraps the chat endpoints as suspend functions that each switch to Dispatchers.IO and hand off to
 * one of four private helpers. Reads go through data, which fetches with Api.getRetry and decodes
 * the ApiResp envelope. list and page build on data, for plain arrays and for message pages.
 * Writes go through post, which sends a form and reduces the reply to a success flag and a
 * message. The object holds no state, so calls can run in any order.
 */
package com.torrino.live.core

import com.torrino.live.data.ApiResp
import com.torrino.live.data.ImFriend
import com.torrino.live.data.ImMsg
import com.torrino.live.data.ImMsgPage
import com.torrino.live.data.ImProfile
import com.torrino.live.data.ImRoom
import com.torrino.live.data.PmMsg
import com.torrino.live.data.PmPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * 站内聊天：群聊（/api/im.php）、好友私聊（/api/im.php?action=private…）与直播间里和主播的私聊线路（/api/pm.php）。
 * 与 Api 同一风格：在 IO 线程请求，网络或解析失败时返回 null / 空列表 / (false, 提示)。
 */
object Im {
    /** 群聊列表 */
    suspend fun rooms(): List<ImRoom> = withContext(Dispatchers.IO) { list("/api/im.php?action=rooms", ImRoom.serializer()) }

    /** 好友列表 */
    suspend fun friends(): List<ImFriend> = withContext(Dispatchers.IO) { list("/api/im.php?action=friends", ImFriend.serializer()) }

    /** 群聊最近 limit 条 */
    suspend fun history(roomId: Int, limit: Int = 40): List<ImMsg> =
        withContext(Dispatchers.IO) { page("/api/im.php?action=messages&room_id=$roomId&limit=$limit") }

    /** 群聊中 id 大于 afterId 的新消息 */
    suspend fun poll(roomId: Int, afterId: Int): List<ImMsg> =
        withContext(Dispatchers.IO) { page("/api/im.php?action=messages&room_id=$roomId&after=$afterId") }

    /** 发群消息 → (成功, msg) */
    suspend fun send(roomId: Int, text: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) { post("/api/im.php?action=send", mapOf("room_id" to roomId.toString(), "content" to text)) }

    /** 与好友的私聊记录：id 小于 before（0 表示最新）的最近 limit 条 */
    suspend fun privateMessages(peerId: Int, limit: Int, before: Int): List<ImMsg> =
        withContext(Dispatchers.IO) { page("/api/im.php?action=private&peer_id=$peerId&limit=$limit&before=$before") }

    /** 与好友的私聊中 id 大于 afterId 的新消息 */
    suspend fun privatePoll(peerId: Int, afterId: Int): List<ImMsg> =
        withContext(Dispatchers.IO) { page("/api/im.php?action=private&peer_id=$peerId&after=$afterId") }

    /** 发私聊 → (成功, msg)；peerId 非正数时不发请求 */
    suspend fun sendPrivate(peerId: Int, text: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // The check sits inside withContext, so even the rejected case switches to IO before it
        // returns.
        if (peerId <= 0) false to "好友信息缺失"
        else post("/api/im.php?action=send_private", mapOf("peer_id" to peerId.toString(), "content" to text))
    }

    /** 群成员资料 */
    suspend fun profile(uid: Int): ImProfile? =
        withContext(Dispatchers.IO) { data("/api/im.php?action=profile&uid=$uid", ImProfile.serializer()) }

    /** 与主播的私聊线路 */
    suspend fun pmMessages(anchorId: Int): List<PmMsg> =
        withContext(Dispatchers.IO) { data("/api/pm.php?anchor_id=$anchorId", PmPage.serializer())?.messages ?: emptyList() }

    /** 给主播发私聊 → (成功, msg) */
    suspend fun pmSend(anchorId: Int, text: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) { post("/api/pm.php", mapOf("anchor_id" to anchorId.toString(), "content" to text)) }

    /** GET 并取 ApiResp.data；失败或无 data 时为 null */
    private suspend fun <T> data(path: String, ser: KSerializer<T>): T? {
        // getRetry re-probes the domain and retries once when the first reply is not JSON-looking,
        // so null here means both attempts gave nothing.
        val body = Api.getRetry(path) ?: return null
        // Bad JSON, a shape that does not match ser, and a missing data field all give null, so
        // callers cannot tell these cases apart.
        return try { Api.json.decodeFromString(ApiResp.serializer(ser), body).data } catch (_: Exception) { null }
    }

    /**
     * The list is decoded as one unit, so a single malformed element makes the whole result empty
     * rather than being skipped.
     */
    private suspend fun <T> list(path: String, item: KSerializer<T>): List<T> = data(path, ListSerializer(item)) ?: emptyList()

    /**
     * Shared by group history, group polling and both private-chat reads, which all return the
     * messages field of an ImMsgPage.
     */
    private suspend fun page(path: String): List<ImMsg> = data(path, ImMsgPage.serializer())?.messages ?: emptyList()

    /**
     * Not suspend and has no retry or domain re-probe, unlike the reads; every caller wraps it in
     * withContext(Dispatchers.IO).
     */
    private fun post(path: String, form: Map<String, String>): Pair<Boolean, String> {
        // A null body is treated as a network failure and gets its own message, separate from the
        // parse-failure text below.
        val body = Api.postForm(path, form) ?: return false to "网络异常"
        return try {
            val o = Api.json.parseToJsonElement(body).jsonObject
            // Reading the code as text accepts both 0 and "0": {"code":"0","msg":"ok"} gives
            // (true, "ok"), while {"code":1} or a missing code gives (false, "").
            val code = (o["code"] as? JsonPrimitive)?.content?.toIntOrNull() ?: -1
            (code == 0) to ((o["msg"] as? JsonPrimitive)?.content ?: "")
        } catch (_: Exception) { false to "发送失败" }
    }
}

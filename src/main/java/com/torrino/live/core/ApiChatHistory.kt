/*
 * Loads past chat messages for a room from an ApiResp-wrapped list.
 */
package com.torrino.live.core

import com.torrino.live.data.ApiResp
import com.torrino.live.data.ChatMsg
import kotlinx.serialization.builtins.ListSerializer

/** 历史聊天 */
suspend fun chatHistoryBlock(room: String, limit: Int): List<ChatMsg> {
    // A blank room returns an empty list without any request.
    if (room.isBlank()) return emptyList()
    val body = Api.getRetry("/api/chat_history.php?room=$room&limit=$limit") ?: return emptyList()
    return try {
        val r = Api.json.decodeFromString(ApiResp.serializer(ListSerializer(ChatMsg.serializer())), body)
        // A null data field or any decoding error also yields an empty list.
        r.data ?: emptyList()
    } catch (_: Exception) { emptyList() }
}

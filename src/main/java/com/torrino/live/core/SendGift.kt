/*
 * Posts a gift quantity for a room as JSON and reports success as code 0, together with the
 * server's message field.
 */
package com.torrino.live.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** 发送礼物到 /api/gift.php?action=send，成功返回 (true,msg)。 */
suspend fun Api.sendGiftBlock(room: String, giftId: Int, count: Int): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    // When not logged in, it returns before any network call is made.
    if (!isLoggedIn()) return@withContext false to "请先登录"
    val req = buildJsonObject { put("room_id", room); put("gift_id", giftId); put("quantity", count) }.toString()
    val body = postJson("/api/gift.php?action=send", req) ?: return@withContext false to "网络异常"
    try {
        val o = json.parseToJsonElement(body).jsonObject
        // A missing or non-numeric code maps to -1, so the result is false.
        val code = (o["code"] as? JsonPrimitive)?.content?.toIntOrNull() ?: -1
        val msg = (o["message"] as? JsonPrimitive)?.content ?: ""
        (code == 0) to msg
    } catch (_: Exception) { false to "送礼失败" }
}

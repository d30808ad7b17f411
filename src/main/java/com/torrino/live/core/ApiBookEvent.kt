/*
 * Books an event by posting its id, returning a success flag with the server message.
 */
package com.torrino.live.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** 预约活动 */
suspend fun bookEventBlock(eventId: Int): Pair<Boolean, String> {
    // Ids of zero or below are rejected here without sending a request.
    if (eventId <= 0) return false to "参数错误"
    val body = Api.postJson("/api/app/events.php", """{"event_id":$eventId}""")
        ?: return false to "网络异常，请重试"
    return try {
        val root = Api.json.parseToJsonElement(body).jsonObject
        // Success needs code to read as 0; a missing or non-numeric code becomes -1, so it counts
        // as failure.
        val code = (root["code"] as? JsonPrimitive)?.content?.toIntOrNull() ?: -1
        val msg = (root["msg"] as? JsonPrimitive)?.content ?: ""
        (code == 0) to msg
    } catch (_: Exception) { false to "网络异常，请重试" }
}

/*
 * Posts a toggle action for the anchor and returns whether the server code is 0, together with its
 * message. Being logged out, a network failure or a parse failure gives fixed messages.
 */
package com.torrino.live.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** 关注/取消关注某主播 → (成功, msg) */
internal suspend fun toggleFollowBlock(anchorId: Int): Pair<Boolean, String> {
    if (!Api.isLoggedIn()) return false to "请先登录"
    val r = Api.postForm("/api/follow.php",
        mapOf("action" to "toggle", "anchor_id" to anchorId.toString())) ?: return false to "网络异常"
    return try {
        val j = Api.json.parseToJsonElement(r).jsonObject
        // A missing or non-numeric code becomes -1, which counts as failure.
        val code = (j["code"] as? JsonPrimitive)?.content?.toIntOrNull() ?: -1
        val msg = (j["msg"] as? JsonPrimitive)?.content ?: ""
        (code == 0) to msg
    } catch (e: Exception) { false to "操作失败" }
}

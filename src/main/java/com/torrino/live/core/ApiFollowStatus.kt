/*
 * Reports whether the logged-in user follows an anchor, with false for logged-out users or any
 * failure.
 */
package com.torrino.live.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** 查询当前用户是否已关注某主播（未登录直接返回 false） */
suspend fun followStatusBlock(anchorId: Int): Boolean {
    if (!Api.isLoggedIn()) return false
    val body = Api.getRetry("/api/follow.php?action=status&anchor_id=$anchorId") ?: return false
    return try {
        val root = Api.json.parseToJsonElement(body).jsonObject
        val data = root["data"] as? JsonObject
        // The flag is read from data first, falling back to a top-level following field.
        val flag = (data?.get("following") as? JsonPrimitive)?.content
            ?: (root["following"] as? JsonPrimitive)?.content
        // Only true or 1 count, so "false", "0" or a missing flag give false.
        flag == "true" || flag == "1"
    } catch (_: Exception) { false }
}

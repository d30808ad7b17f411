/*
 * Posts an empty form to the sign-in endpoint and reports success only when the JSON code field
 * parses to 0. Being logged out, getting no response or failing to parse each returns false with a
 * fixed message.
 */
package com.torrino.live.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** 签到 → (成功, msg) */
internal suspend fun signin(): Pair<Boolean, String> {
    if (!Api.isLoggedIn()) return false to "请先登录"
    val r = Api.postForm("/api/signin.php", emptyMap()) ?: return false to "网络异常"
    return try {
        val j = Api.json.parseToJsonElement(r).jsonObject
        val code = (j["code"] as? JsonPrimitive)?.content?.toIntOrNull() ?: -1
        val msg = (j["msg"] as? JsonPrimitive)?.content ?: ""
        (code == 0) to msg
    } catch (e: Exception) { false to "签到失败" }
}

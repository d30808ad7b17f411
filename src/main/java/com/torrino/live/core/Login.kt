/*
 * Logs in with phone and password by posting a JSON request and reading code, msg and data from
 * the reply. On success it builds a LoginResult and stores its fields through AppEnv. The Pair's
 * second value is a user-facing message, empty on success.
 */
package com.torrino.live.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 手机密码登录，返回登录结果与提示。 */
suspend fun Api.loginBlock(phone: String, password: String): Pair<Api.LoginResult?, String> = withContext(Dispatchers.IO) {
    val req = buildJsonObject { put("phone", phone); put("type", "pwd"); put("password", password) }.toString()
    val body = postJson("/api/app/login.php", req) ?: return@withContext null to "网络异常，请重试"
    try {
        val o = json.parseToJsonElement(body) as? JsonObject
        // A missing or non-numeric code becomes -1 and is treated as failure.
        val code = (o?.get("code") as? JsonPrimitive)?.content?.toIntOrNull() ?: -1
        val msg = (o?.get("msg") as? JsonPrimitive)?.content ?: ""
        if (code != 0) null to (msg.ifBlank { "登录失败" }) else {
            val d = o?.get("data") as? JsonObject
            // Missing keys read as empty strings, so uid and vip_level fall back to 0 through
            // toIntOrNull.
            fun s(k: String) = (d?.get(k) as? JsonPrimitive)?.content ?: ""
            val r = Api.LoginResult(s("token"), s("uid").toIntOrNull() ?: 0, s("nickname"), s("avatar"), s("vip_level").toIntOrNull() ?: 0)
            // Only uid, nickname, avatar and token are persisted; vip_level stays in the returned
            // result.
            AppEnv.putString("uid", r.uid.toString()); AppEnv.putString("nick", r.nickname)
            AppEnv.putString("avatar", r.avatar); AppEnv.putString("token", r.token)
            r to ""
        }
    } catch (_: Exception) { null to "解析失败" }
}

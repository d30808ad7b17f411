/*
 * Fetches the current user's profile, making no request at all when not logged in.
 */
package com.torrino.live.core

import com.torrino.live.data.ApiResp
import com.torrino.live.data.MeInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉我的个人资料（未登录/失败返回 null）。 */
suspend fun Api.meBlock(): MeInfo? = withContext(Dispatchers.IO) {
    if (!isLoggedIn()) return@withContext null
    val body = get("/api/app/me.php") ?: return@withContext null
    // Returns the wrapper's data, which may itself be null, or null on any decoding error.
    try { json.decodeFromString(ApiResp.serializer(MeInfo.serializer()), body).data } catch (_: Exception) { null }
}

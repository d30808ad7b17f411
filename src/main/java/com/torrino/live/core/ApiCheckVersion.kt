/*
 * Asks for Android version info for the current version code, giving null if the request or
 * decoding fails.
 */
package com.torrino.live.core

import com.torrino.live.data.ApiResp

/** 检查版本（公开 GET） */
suspend fun checkVersionBlock(curCode: Int): Api.VersionInfo? {
    val body = Api.getRetry("/api/app/version.php?platform=android&v=$curCode") ?: return null
    return try { Api.json.decodeFromString(ApiResp.serializer(Api.VersionInfo.serializer()), body).data } catch (_: Exception) { null }
}

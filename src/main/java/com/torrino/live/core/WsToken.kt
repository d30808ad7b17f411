/*
 * Requests a token for the encoded room id and returns data.token from the JSON. It returns an
 * empty string on no response, on a non-object body or data, on a missing token or on a parse
 * error.
 */
package com.torrino.live.core

import android.net.Uri
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun wsTokenBlock(roomId: String): String {
    val r = Api.getRetry("/api/app/ws_token.php?room_id=" + Uri.encode(roomId)) ?: return ""
    return try {
        val data = (Api.json.parseToJsonElement(r) as? JsonObject)?.get("data") as? JsonObject
        (data?.get("token") as? JsonPrimitive)?.content ?: ""
    } catch (e: Exception) { "" }
}

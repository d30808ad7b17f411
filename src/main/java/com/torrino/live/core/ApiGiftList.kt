/*
 * Loads the gift list, decoding each array element on its own so that a malformed gift is dropped
 * rather than failing the whole list.
 */
package com.torrino.live.core

import com.torrino.live.data.Gift
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** 礼物列表，解析失败的单项跳过 */
suspend fun giftListBlock(): List<Gift> {
    val body = Api.getRetry("/api/gift.php?action=list") ?: return emptyList()
    return try {
        // A missing data key returns empty; a data value that is not an array throws, and the
        // outer catch returns empty.
        val arr = Api.json.parseToJsonElement(body).jsonObject["data"]?.jsonArray ?: return emptyList()
        arr.mapNotNull { el ->
            try { Api.json.decodeFromString(Gift.serializer(), el.toString()) } catch (_: Exception) { null }
        }
    } catch (_: Exception) { emptyList() }
}

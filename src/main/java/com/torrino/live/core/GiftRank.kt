/*
 * Fetches a room's gift ranking on the IO dispatcher and decodes the data.list array into RankItem
 * values, returning an empty list when the body is null, the path is missing or parsing fails.
 */
package com.torrino.live.core

import android.net.Uri
import com.torrino.live.data.RankItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** 读礼物打赏榜。 */
suspend fun Api.giftRankBlock(room: String, period: String, top: Int): List<RankItem> = withContext(Dispatchers.IO) {
    val body = Api.getRetry("/api/gift_rank.php?room=${Uri.encode(room)}&period=$period&top=$top") ?: return@withContext emptyList()
    try {
        val raw = Api.json.parseToJsonElement(body)
            .jsonObject["data"]?.jsonObject?.get("list")?.jsonArray ?: return@withContext emptyList()
        // Entries are decoded one by one, so three entries with one malformed entry yield two
        // items instead of none.
        raw.mapNotNull {
            try { Api.json.decodeFromString(RankItem.serializer(), it.toString()) } catch (_: Exception) { null }
        }
    } catch (_: Exception) { emptyList() }
}

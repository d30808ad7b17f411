/*
 * Searches live rooms by keyword, with the query asking for at most 30 results, and maps each
 * entry of data.results into a SearchItem.
 */
package com.torrino.live.core

import android.net.Uri
import com.torrino.live.ui.SearchItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** 搜直播（/api/search.php?type=live），返回直播间列表。 */
suspend fun Api.searchLiveBlock(keyword: String): List<SearchItem> = withContext(Dispatchers.IO) {
    val body = Api.getRetry("/api/search.php?type=live&limit=30&keyword=${Uri.encode(keyword)}") ?: return@withContext emptyList()
    val out = mutableListOf<SearchItem>()
    try {
        // Items are appended to out as they are parsed, so an error midway returns the items built
        // before it rather than nothing.
        val results = json.parseToJsonElement(body).jsonObject["data"]?.jsonObject?.get("results")?.jsonArray ?: return@withContext emptyList()
        for (r in results) {
            val o = r.jsonObject
            fun s(k: String) = (o[k] as? JsonPrimitive)?.content ?: ""
            // Missing fields become empty strings, viewers defaults to 0, and only status "live"
            // marks the item as live.
            out.add(SearchItem(s("stream_key"), s("title"), s("viewers").toIntOrNull() ?: 0, s("status") == "live"))
        }
    } catch (_: Exception) {}
    out
}

/*
 * Loads the room list for a given type on the IO dispatcher, decoding the whole reply as an
 * ApiResp that wraps a LiveRoom list.
 */
package com.torrino.live.core

import com.torrino.live.data.ApiResp
import com.torrino.live.data.LiveRoom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/** 读房间列表：/api/app/rooms.php。 */
suspend fun Api.liveRoomsBlock(type: String): List<LiveRoom> = withContext(Dispatchers.IO) {
    val body = Api.getRetry("/api/app/rooms.php?type=$type") ?: return@withContext emptyList()
    try {
        // A null data field and a decoding error both collapse to an empty list.
        Api.json.decodeFromString(ApiResp.serializer(ListSerializer(LiveRoom.serializer())), body).data ?: emptyList()
    } catch (_: Exception) { emptyList() }
}

/*
 * Loads events for a range of days, unwrapping the list from an EventPage inside ApiResp.
 */
package com.torrino.live.core

import com.torrino.live.data.ApiResp
import com.torrino.live.data.EventItem
import com.torrino.live.data.EventPage

/** 活动列表 */
fun eventsBlock(days: Int): List<EventItem> {
    // This function is not suspend and makes one Api.get call rather than using getRetry.
    val body = Api.get("/api/app/events.php?days=$days") ?: return emptyList()
    return try {
        Api.json.decodeFromString(ApiResp.serializer(EventPage.serializer()), body).data?.list ?: emptyList()
    } catch (_: Exception) { emptyList() }
}

/*
 * Decodes a total and an EventItem list; absent keys become zero or an empty list.
 */
package com.torrino.live.data

import kotlinx.serialization.Serializable

@Serializable
data class EventPage(
    val total: Int = 0,
    val list: List<EventItem> = emptyList(),
)

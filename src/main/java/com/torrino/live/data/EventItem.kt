package com.torrino.live.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One scheduled match. Every field has a default, so a response missing any key still decodes;
 * booked is 1 once the current user has booked it.
 */
@Serializable
data class EventItem(
    val id: Int = 0,
    val name: String = "",
    @SerialName("stream_key") val streamKey: String = "",
    @SerialName("match_time") val matchTime: String = "",
    val league: String = "",
    @SerialName("sport_type") val sportType: String = "",
    @SerialName("home_team") val homeTeam: String = "",
    @SerialName("away_team") val awayTeam: String = "",
    val description: String = "",
    val state: String = "",
    @SerialName("state_text") val stateText: String = "",
    val status: String = "",
    val booked: Int = 0,
    @SerialName("booking_count") val bookingCount: Int = 0,
    val anchors: List<EventAnchor> = emptyList(),
)

/*
 * Models one anchor's profile and stream details, decoded from JSON by kotlinx.serialization.
 */
package com.torrino.live.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as zero or empty.
 */
@Serializable
data class EventAnchor(
    val uid: Int = 0,
    val username: String = "",
    val name: String = "",
    val avatar: String = "",
    val live: Int = 0,
    @SerialName("room_id") val roomId: String = "",
    @SerialName("stream_key") val streamKey: String = "",
)

/*
 * Describes one live stream and its room, anchor and heat figures, decoded with
 * kotlinx.serialization; every field has a default, so keys missing from the payload still decode.
 */
package com.torrino.live.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StreamInfo(
    val stream: String = "",
    val live: Int = 0,
    val flv: String = "",     // FLV 播放地址
    val hls: String = "",
    val prefer: String = "flv",
    val ws_room: String = "",
    val room_name: String = "",
    val anchor_name: String = "",
    val anchor_avatar: String = "",   // 头像 URL
    val anchor_uid: Int = 0,
    val notice: String = "",
    @SerialName("welcome_pm") val welcomePm: String = "", // 欢迎语
    val category: String = "",
    val viewers: Int = 0,
    @SerialName("heat_entries") val heatEntries: Int = 0,
    val heat: Int = 0,
    @SerialName("heat_text") val heatText: String = "",
)

/*
 * Holds one live room record decoded with kotlinx.serialization, with snake_case JSON keys mapped
 * to Kotlin properties.
 */
package com.torrino.live.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any of these keys still decodes; isLive is read
 * as an Int, not a Boolean.
 */
@Serializable
data class LiveRoom(
    val id: Int = 0,
    @SerialName("stream_key") val streamKey: String = "",
    val name: String = "",
    val nickname: String = "",
    val username: String = "",
    val avatar: String = "",
    @SerialName("cover_image") val cover: String = "",
    val viewers: Int = 0,
    val status: String = "",
    @SerialName("is_live") val isLive: Int = 0,
    val category: String = "",
    @SerialName("heat_entries") val heatEntries: Int = 0,
    val heat: Int = 0,
    @SerialName("heat_text") val heatText: String = "",
)

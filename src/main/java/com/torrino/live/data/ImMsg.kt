/*
 * Holds one chat message with its sender details, type, content, file link, flags and timestamps
 * as a serializable record.
 */
package com.torrino.live.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any missing key, for example an absent `type`
 * becomes "text".
 */
@Serializable
data class ImMsg(
    val id: Int = 0,
    val sender_id: Int = 0,
    val sender_name: String = "",
    val sender_avatar: String = "",
    val sender_level: Int = 0,
    val sender_admin: Int = 0,
    val type: String = "text",
    val content: String = "",
    val file_url: String = "",
    val is_recalled: Int = 0,
    val mine: Boolean = false,
    val created_at: String = "",
    val ts: Long = 0,
)

/*
 * Models one chat message for kotlinx.serialization, reading the JSON key user_id into userId.
 */
package com.torrino.live.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input takes that value instead of
 * failing.
 */
@Serializable
data class ChatMsg(
    val type: String = "message",
    @SerialName("user_id") val userId: Int = 0,
    val username: String = "",
    val msg: String = "",
    val time: String = "",
    val level: Int = 0,
    val color: String = "",
    val admin: Int = 0,
    val localTs: Long = 0
)

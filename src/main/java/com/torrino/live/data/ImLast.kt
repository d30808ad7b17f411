/*
 * Serializable record pairing a sender id with type, preview and time fields.
 */
package com.torrino.live.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key.
 */
@Serializable
data class ImLast(
    val sender_id: Int = 0,
    val type: String = "",
    val preview: String = "",
    val at: String = "",
    val ts: Long = 0L,
)

/*
 * Models one message record for kotlinx.serialization, mapping snake_case keys onto camelCase
 * properties.
 */
package com.torrino.live.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode without error.
 */
@Serializable
data class PmMsg(
    val id: Int = 0,
    @SerialName("from_user") val fromUser: Int = 0,
    @SerialName("to_user") val toUser: Int = 0,
    val content: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val mine: Boolean = false,
)

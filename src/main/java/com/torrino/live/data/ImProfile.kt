/*
 * Holds a user profile decoded with kotlinx.serialization; every property has a default, so JSON
 * missing any key still decodes.
 */
package com.torrino.live.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The anchor, chat, admin and manager flags are Ints, while mine and canDm are Booleans; relation
 * defaults to "none".
 */
@Serializable
data class ImProfile(
    val id: Int = 0,
    val name: String = "",
    val avatar: String = "",
    val level: Int = 0,
    val exp: Int = 0,
    @SerialName("is_anchor") val isAnchor: Int = 0,
    @SerialName("joined_at") val joinedAt: String = "",
    val relation: String = "none",
    val mine: Boolean = false,
    @SerialName("chat_enabled") val chatEnabled: Int = 0,
    @SerialName("is_admin") val isAdmin: Int = 0,
    @SerialName("is_mgr") val isMgr: Int = 0,
    @SerialName("can_dm") val canDm: Boolean = false,
)

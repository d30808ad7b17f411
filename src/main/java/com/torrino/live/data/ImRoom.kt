package com.torrino.live.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to zero, empty or null.
 */
@Serializable
data class ImRoom(
    val id: Int = 0,
    val name: String = "",
    val kind: String = "",
    val avatar: String = "",
    val desc: String = "",
    val notice: String = "",
    val join_type: String = "",
    val is_muted: Int = 0,
    val member_count: Int = 0,
    val joined: Boolean = false,
    val unread: Int = 0,
    val pinned: Int = 0,
    val last: ImLast? = null
)

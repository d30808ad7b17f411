/*
 * Holds one user's profile and counters as a serializable value object.
 */
package com.torrino.live.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field uses that default instead of
 * failing.
 */
@Serializable
data class MeInfo(
    val uid: Int = 0,
    val nickname: String = "",
    val username: String = "",
    val avatar: String = "",
    val level: Int = 0,
    val exp: Int = 0,
    val coins: Double = 0.0,
    val role: String = "user",
    val is_anchor: Int = 0,
    val joined_at: String = "",
    val days: Int = 1,
    val follows: Int = 0,
    val fans: Int = 0,
    val friends: Int = 0
)

/*
 * Models one serializable ranking entry that pairs user identity and display fields with numeric
 * totals.
 */
package com.torrino.live.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any missing key with zero or an empty string.
 */
@Serializable
data class RankItem(
    val uid: Int = 0,
    val rank: Int = 0,
    val level: Int = 0,
    val name: String = "",
    val nickname: String = "",
    val username: String = "",
    val avatar: String = "",
    val amount: Double = 0.0,
    val total: Double = 0.0,
    val cnt: Int = 0,
)

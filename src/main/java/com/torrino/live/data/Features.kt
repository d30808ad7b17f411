/*
 * Serializable flags; missing fields default to chat and gift on, recharge off.
 */
package com.torrino.live.data

import kotlinx.serialization.Serializable

@Serializable
data class Features(
    val chat: Boolean      = true,
    val gift: Boolean      = true,
    val recharge: Boolean  = false,
)

/*
 * Serializable gift entry; price is text, and all fields take defaults when keys are missing.
 */
package com.torrino.live.data

import kotlinx.serialization.Serializable

@Serializable
data class Gift(
    val id: Int         = 0,
    val name: String    = "",
    val icon: String    = "",
    val price: String   = "0",
    val sort_order: Int = 0,
)

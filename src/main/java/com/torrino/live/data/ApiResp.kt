/*
 * Serializable response envelope holding a numeric code, a message, and an optional typed payload.
 */
package com.torrino.live.data

import kotlinx.serialization.Serializable

/**
 * Defaults let JSON with missing keys still decode.
 */
@Serializable
data class ApiResp<T>(
    val code: Int = 0,
    val msg: String = "",
    val data: T? = null
)

/*
 * Holds a serialized list of ImMsg with its scope and room_id; fields missing from the input fall
 * back to empty or zero defaults.
 */
package com.torrino.live.data

import kotlinx.serialization.Serializable

@Serializable
data class ImMsgPage(
    val scope: String = "",
    val room_id: Int = 0,
    val messages: List<ImMsg> = emptyList())

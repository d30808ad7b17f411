/*
 * Wraps decoded PmMsg records; a missing messages key yields an empty list.
 */
package com.torrino.live.data

import kotlinx.serialization.Serializable

@Serializable
data class PmPage(val messages: List<PmMsg> = emptyList())

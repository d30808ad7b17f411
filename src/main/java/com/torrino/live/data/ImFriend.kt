/*
 * Models one friend entry that kotlinx serialization decodes, using defaults for missing fields,
 * and chooses the name to show for it.
 */
package com.torrino.live.data

import kotlinx.serialization.Serializable

@Serializable
data class ImFriend(
    val friend_id: Int = 0,
    val remark: String = "",
    val status: String = "",
    val is_online: Int = 0,
    val username: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val level: Int = 0,
    val role: String = "",
    val unread: Int = 0,
) {
    /**
     * Prefers remark, then nickname, then username; a blank remark with nickname "Ann" yields
     * "Ann".
     */
    val display: String get() = when {
        !remark.isNullOrBlank() -> remark
        !nickname.isNullOrBlank() -> nickname
        else -> username
    }
}

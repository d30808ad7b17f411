/*
 * Draws one chat-room row: the message at index, with a time divider above it when needTimeDivider
 * says so. A tap on the bubble writes the sender's uid into profileUid.
 */
package com.torrino.live.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torrino.live.data.ImMsg

internal class ChatRoomMsgItem(
    val items: List<ImMsg>,
    val list: SnapshotStateList<ImMsg>,
    val profileUid: MutableState<Int>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val msg = items[index]
        // Index 0 has no previous message, so it always gets a divider.
        val prev = if (index > 0) list[index - 1] else null
        if (needTimeDivider(prev, msg)) TimeDivider(msg.created_at)
        MsgBubble(msg, prev) { uid -> profileUid.value = uid }
    }
}

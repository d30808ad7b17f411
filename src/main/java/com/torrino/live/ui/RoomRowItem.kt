/*
 * Renders one room in a lazy list: RoomRow for the room at index, followed by a thin divider. A
 * click opens ChatRoomActivity with the room's id, name and member_count as the extras that
 * activity reads.
 */
package com.torrino.live.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torrino.live.data.ImRoom

internal class RoomRowItem(
    val items: List<ImRoom>,
    val ctx: Context,
    val tick: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val r = items[index]
        val onClick: () -> Unit = {
            val intent = Intent(ctx, ChatRoomActivity::class.java).apply {
                putExtra("room_id", r.id); putExtra("name", r.name); putExtra("members", r.member_count)
            }
            ctx.startActivity(intent)
            tick.intValue = tick.intValue + 1
        }
        RoomRow(r, onClick)
        // The divider is indented 72dp from the start edge and is 0.5dp tall.
        Box(Modifier.fillMaxWidth().padding(start = 72.dp).height(0.5.dp).background(Color(0xFFEFEFEF)))
    }
}

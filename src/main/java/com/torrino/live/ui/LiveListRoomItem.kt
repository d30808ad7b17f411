/*
 * Draws the room at the given index as a LiveCard whose click opens that room; an out-of-range
 * index throws.
 */
package com.torrino.live.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torrino.live.data.LiveRoom

internal class LiveListRoomItem(
        private val items: List<LiveRoom>,
        private val ctx: Context,
) {
    @Composable
    operator fun invoke(
            scope: LazyGridItemScope,
            index: Int,
    ) {
        val room = items[index]
        // Remembered per ctx and room, so recomposition keeps the same action.
        val onClick = remember(ctx, room) { OpenRoomAction(ctx, room) }
        LiveCard(room, onClick)
    }
}

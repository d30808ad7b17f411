/*
 * Opens the player for a live room, passing its stream key and a title.
 */
package com.torrino.live.ui

import android.content.Context
import android.content.Intent
import com.torrino.live.data.LiveRoom

private class RoomClickAction(private val ctx: Context, private val room: LiveRoom) :
    () -> Unit {
    override fun invoke() {
        ctx.startActivity(Intent(ctx, PlayerActivity::class.java).apply {
            putExtra("stream", room.streamKey)
            // If the room name is blank, the nickname is used as the title.
            putExtra("title", room.name.ifBlank { room.nickname })
        })
    }
}

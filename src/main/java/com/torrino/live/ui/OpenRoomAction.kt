/*
 * Opens PlayerActivity for one room, passing its stream key and a title; a blank name (empty or
 * only whitespace) falls back to the nickname.
 */
package com.torrino.live.ui

import android.content.Context
import android.content.Intent
import com.torrino.live.data.LiveRoom

internal class OpenRoomAction(
        private val ctx: Context,
        private val room: LiveRoom,
) : Function0<Unit> {
    override fun invoke() {
        val i = Intent(ctx, PlayerActivity::class.java)
        i.putExtra("stream", room.streamKey)
        i.putExtra("title", room.name.ifBlank { room.nickname })
        ctx.startActivity(i)
    }
}

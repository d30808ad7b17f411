/*
 * Puts the event teaser into a grid cell and wires up its book, enter and schedule actions.
 * Booking sends logged-out users to the login screen. For logged-in users, a successful booking
 * updates the shared event list.
 */
package com.torrino.live.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.torrino.live.core.Api
import com.torrino.live.data.EventItem
import kotlinx.coroutines.launch

internal class EventGridItem(
    private val ctx: Context,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val onGoSchedule: () -> Unit,
    private val evList: androidx.compose.runtime.MutableState<List<EventItem>>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) = EventTeaser(
        evList.value,
        { e ->
            if (!Api.isLoggedIn()) {
                ctx.startActivity(Intent(ctx, LoginActivity::class.java))
            } else {
                // The booking request runs in a coroutine on the caller's scope, outside the
                // composable body.
                coroutineScope.launch {
                    val r = Api.bookEvent(e.id)
                    // On success, only the matching event is replaced: its booking count goes up
                    // by one and booked becomes 1, which recomposes the teaser.
                    if (r.first) evList.value = evList.value.map { if (it.id == e.id) it.copy(bookingCount = it.bookingCount + 1, booked = 1) else it }
                }
            }
        },
        { e ->
            if (e.streamKey.isNotBlank()) {
                ctx.startActivity(Intent(ctx, PlayerActivity::class.java).apply {
                    putExtra("stream", e.streamKey); putExtra("title", e.name)
                })
            }
        },
        onGoSchedule,
    )
}

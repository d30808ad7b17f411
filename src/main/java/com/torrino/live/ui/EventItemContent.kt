/*
 * Renders one event card from a fixed list snapshot and wires its two actions. Play opens
 * PlayerActivity with the anchor's stream key and a "home VS away" title. Book sends a logged-out
 * user to LoginActivity; otherwise it calls Api.bookEvent in the given coroutine scope, tracks the
 * in-flight id in booking, and on success updates the shared items state.
 */
package com.torrino.live.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.torrino.live.core.Api
import com.torrino.live.data.EventAnchor
import com.torrino.live.data.EventItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 赛事卡片列表项：点主播进入播放页，点预约发起预约请求。
 */
internal class EventItemContent(
    private val list: List<EventItem>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val booking: MutableState<Int>,
    private val items: MutableState<List<EventItem>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = list[index]
        // Keyed on index and list so a reused slot looks up the right event; a blank streamKey
        // makes the tap do nothing.
        val onPlay = remember(index, context, list) {
            { anchor: EventAnchor ->
                if (anchor.streamKey.isNotBlank()) {
                    val event = list[index]
                    context.startActivity(Intent(context, PlayerActivity::class.java).apply {
                        putExtra("stream", anchor.streamKey)
                        putExtra("title", "${event.homeTeam} VS ${event.awayTeam}")
                    })
                }
            }
        }
        // booking 保存正在预约的赛事 id，0 表示没有进行中的预约
        val onBook = remember(context, coroutineScope) {
            { e: EventItem ->
                if (!Api.isLoggedIn()) {
                    context.startActivity(Intent(context, LoginActivity::class.java))
                } else if (booking.value != e.id) {
                    booking.value = e.id
                    coroutineScope.launch {
                        val (ok, msg) = Api.bookEvent(e.id)
                        // Cleared before the result is handled, so both success and failure end
                        // with no booking in progress.
                        booking.value = 0
                        if (ok) {
                            // Only the entry with the matching id is copied with bookingCount + 1
                            // and booked = 1; for example, a count of 7 becomes 8.
                            items.value = items.value.map {
                                if (it.id == e.id) it.copy(bookingCount = it.bookingCount + 1, booked = 1) else it
                            }
                            Toast.makeText(context, "预约成功，开赛前会提醒你", Toast.LENGTH_SHORT).show()
                        } else {
                            // A blank server message falls back to the generic failure text.
                            Toast.makeText(
                                context,
                                msg.ifBlank { "预约失败" },
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
        EventCard(event, onPlay, onBook)
    }
}

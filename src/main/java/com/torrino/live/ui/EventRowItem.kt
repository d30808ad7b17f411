/*
 * Shows the event at index i as a card. Its enter action does nothing, and its book action
 * forwards that event to onClick.
 */
package com.torrino.live.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torrino.live.data.EventItem

private class EventRowItem(
    private val list: List<EventItem>,
    private val onClick: (EventItem) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, i: Int) {
        val e = list[i]
        EventCard(e, {}) { onClick(e) }
    }
}

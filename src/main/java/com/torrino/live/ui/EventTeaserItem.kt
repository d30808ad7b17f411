/*
 * Shows the event at index i as a card, passing the enter callback before the book callback. An
 * index outside the list throws.
 */
package com.torrino.live.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torrino.live.data.EventAnchor
import com.torrino.live.data.EventItem

internal class EventTeaserItem(
    private val list: List<EventItem>,
    private val onBook: (EventItem) -> Unit,
    private val onEnter: (EventAnchor) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, i: Int) = EventCard(list[i], onEnter, onBook)
}

/*
 * Adapts a room-based key function to index-based lookup, reading the room from items.
 */
package com.torrino.live.ui

import com.torrino.live.data.LiveRoom

internal class LiveListKeyAt(
        private val key: (LiveRoom) -> Any,
        private val items: List<LiveRoom>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/*
 * Turns a room-based content-type function into an index-based one by looking up the room in
 * items.
 */
package com.torrino.live.ui

import com.torrino.live.data.LiveRoom

internal class LiveListContentTypeAt(
        private val contentType: (LiveRoom) -> Any?,
        private val items: List<LiveRoom>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

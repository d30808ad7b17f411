/*
 * Adapts a span function that takes a room into the scope-and-index form used by a lazy grid's
 * span callback, passing the scope through unchanged and fetching the room from items.
 */
package com.torrino.live.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.torrino.live.data.LiveRoom

internal class LiveListSpanAt(
        private val span: (
                        LazyGridItemSpanScope,
                        LiveRoom,
                ) -> GridItemSpan,
        private val items: List<LiveRoom>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
            scope: LazyGridItemSpanScope,
            index: Int,
    ): GridItemSpan {
        return span(scope, items[index])
    }
}

/*
 * Draws the live-room section header for the selected category, and its action increments a shared
 * refresh counter.
 */
package com.torrino.live.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class CategoryHeaderItem(
    private val cat: androidx.compose.runtime.MutableState<String>,
    private val refreshKey: androidx.compose.runtime.MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // One fixed category value gets a fixed title; any other gets its own name plus a suffix.
        SectionHeader(
            if (cat.value == "推荐") "正在直播" else "${cat.value}直播", "\ud83d\udd34"
        ) { refreshKey.intValue++ }
    }
}

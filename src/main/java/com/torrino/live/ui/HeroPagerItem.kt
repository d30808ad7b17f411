/*
 * Shows the banner pager in a grid cell and reads the banner state during composition, so a new
 * banner list recomposes it.
 */
package com.torrino.live.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.torrino.live.data.BannerItem

internal class HeroPagerItem(private val banners: androidx.compose.runtime.State<List<BannerItem>>) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) = HeroPager(banners.value)
}

/*
 * Builds the home tab as a two-column lazy grid. Three full-width rows hold the banner pager, the
 * event teaser and the category header, and live rooms follow two per row. Banners and events load
 * once when the screen enters composition. Rooms reload whenever refreshKey changes. State objects
 * are passed into the item builders (HeroPagerItem, EventGridItem, CategoryHeaderItem,
 * HomeScreenRoomItem), which read them and can change them.
 */
package com.torrino.live.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torrino.live.core.Api
import com.torrino.live.data.BannerItem
import com.torrino.live.data.EventAnchor
import com.torrino.live.data.EventItem
import com.torrino.live.data.LiveRoom

/** 首页 tab：轮播、赛事预告、直播间。 */
@Composable
fun HomeScreen(onGoSchedule: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at "推荐" and is handed to CategoryHeaderItem together with refreshKey.
    val cat = remember { mutableStateOf("推荐") }
    val refreshKey = remember { mutableIntStateOf(0) }
    // Kept as a State rather than a delegated value, so HeroPagerItem reads the loaded list
    // itself.
    val banners = produceState(emptyList<BannerItem>()) { value = Api.banners() }
    // A plain MutableState loaded by LaunchedEffect, so code that holds the state can overwrite
    // the list.
    val events = remember { mutableStateOf(emptyList<EventItem>()) }
    LaunchedEffect(Unit) { events.value = Api.events() }
    // Keyed only on refreshKey. A room counts as live if isLive is 1 or status is "live", so
    // isLive 0 with status "live" is kept. The list is empty until the first load finishes.
    val rooms by produceState(emptyList<LiveRoom>(), refreshKey.intValue) { value = Api.liveRooms().filter { it.isLive == 1 || it.status == "live" } }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().background(Tokens.pageBg),
        contentPadding = PaddingValues(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // maxLineSpan makes this row take both columns; the builder returns a composable lambda
        // that is invoked with the item scope.
        item(span = { GridItemSpan(maxLineSpan) }) { HeroPagerItem(banners)(this) }
        item(span = { GridItemSpan(maxLineSpan) }) { EventGridItem(ctx, scope, onGoSchedule, events)(this) }
        item(span = { GridItemSpan(maxLineSpan) }) { CategoryHeaderItem(cat, refreshKey)(this) }
        // Each room takes one column, so five rooms fill three rows and the last row has one card.
        items(rooms.size) { i -> HomeScreenRoomItem(rooms, ctx)(this, i) }
    }
}

/** 顶部轮播：图片 + 标题 */
@Composable
internal fun HeroPager(banners: List<BannerItem>) {
    // Returns before creating pager state, so no empty pager is drawn while banners are loading or
    // absent.
    if (banners.isEmpty()) return
    // The page count is read from the lambda, so it follows banners.size.
    val pager = rememberPagerState { banners.size }
    HorizontalPager(pager, Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(12.dp))) { page ->
        Box(Modifier.fillMaxSize().background(Tokens.primaryDeep)) {
            // Crop fills the 140dp box; the primaryDeep background shows while the image loads or
            // if it fails.
            AsyncImage(banners[page].url, banners[page].name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The title is drawn over the image, anchored to the bottom-left corner.
            Text(banners[page].name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.BottomStart).padding(12.dp))
        }
    }
}

/** 赛事预告：标题栏（查看全部 → 赛程 tab）+ 横向赛事卡 */
@Composable
internal fun EventTeaser(list: List<EventItem>, onBook: (EventItem) -> Unit, onEnter: (EventAnchor) -> Unit, onGoSchedule: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("🏆", fontSize = 13.sp)
            Spacer(Modifier.width(5.dp))
            Text("赛事预告", color = Tokens.textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer pushes the "全部赛程" link to the right edge.
            Spacer(Modifier.weight(1f))
            // clickable comes before padding, so the 4dp padding is part of the tap area.
            Text("全部赛程 ›", color = Tokens.primary, fontSize = 11.5.sp,
                modifier = Modifier.clickable(onClick = onGoSchedule).padding(4.dp))
        }
        // The LazyRow below is still composed but has no items, so only this hint shows.
        if (list.isEmpty()) Text("近期暂无赛事", color = Tokens.textHint, fontSize = 11.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list.size) { i ->
                val item = this
                // Cards have a fixed 300dp width, so the row scrolls sideways when they overflow.
                Box(Modifier.width(300.dp)) { EventTeaserItem(list, onBook, onEnter)(item, i) }
            }
        }
    }
}

/** 分区标题：emoji + 标题 + 右侧“刷新” */
@Composable
internal fun SectionHeader(title: String, emoji: String, onRefresh: () -> Unit) {
    // Same layout as the title row in EventTeaser, with "刷新" in place of the schedule link.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 13.sp)
        Spacer(Modifier.width(5.dp))
        Text(title, color = Tokens.textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        // As in EventTeaser, clickable comes before padding, so the padding widens the tap area.
        Text("刷新", color = Tokens.primary, fontSize = 11.5.sp, modifier = Modifier.clickable(onClick = onRefresh).padding(4.dp))
    }
}

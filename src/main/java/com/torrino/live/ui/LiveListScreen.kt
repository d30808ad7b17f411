/*
 * Renders the live-room list screen: a top bar with a search entry, a row of category chips, and a
 * two-column grid of room cards. Tapping a chip or the refresh link changes selectedCat or reload.
 * Both are keys of produceState, so the loader restarts: it first publishes a loading flag with an
 * empty list, then the rooms fetched for the mapped category. The grid shows a spinner while
 * loading, an empty-state message when no room passes the live filter, or one LiveCard per room.
 * fmtTime and fmtViewers format the header clock and each card's viewer count.
 */
package com.torrino.live.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torrino.live.core.Api
import com.torrino.live.data.LiveRoom

/**
 * Chip labels in on-screen order. The first one is the default selection, and it falls through to
 * "all" in the category mapping below.
 */
private val LIVE_CATS = listOf("全部", "足球", "篮球", "综合")

@Composable
fun LiveListScreen() {
    val context = LocalContext.current
    // Starts at the first label, so the first load requests "all".
    var selectedCat by remember { mutableStateOf("全部") }
    // Changed only by the refresh link. Its value means nothing; only a change restarts the
    // loader.
    var reload by remember { mutableIntStateOf(0) }

    // Maps the chip label to the request code, for example 篮球 → "basketball". Any label not
    // matched here maps to "all".
    val category = when (selectedCat) {
        "足球" -> "football"
        "篮球" -> "basketball"
        "综合" -> "zonghe"
        else -> "all"
    }

    // Holds a pair of (loading, rooms). When selectedCat or reload changes, the running block is
    // cancelled and a new one starts with the category from that composition.
    val data by produceState(initialValue = true to emptyList<LiveRoom>(), selectedCat, reload) {
        // Resets to loading with an empty list, so the previous category's rooms are not shown
        // while the new request runs. On the first launch this repeats the initial value.
        value = true to emptyList()
        val list = Api.liveRooms(category)
        // Loading clears only after liveRooms returns.
        value = false to list
    }
    // Keeps a room if either field marks it live: a room with isLive 0 but status "live" stays.
    // The filter reruns on every composition, so it yields an empty list while loading.
    val visible = data.second.filter { it.isLive == 1 || it.status == "live" }

    Column(Modifier.fillMaxSize().background(Tokens.pageBg)) {
        // 顶栏：品牌 + 搜索入口
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandLogo()
            Spacer(Modifier.width(10.dp))
            // The search pill takes the remaining width through weight. It accepts no text here; a
            // tap opens SearchActivity, and the Text inside is only a placeholder.
            Row(
                Modifier
                    .weight(1f)
                    .height(33.dp)
                    .clip(RoundedCornerShape(17.dp))
                    .background(Color(0xFFF2F3F5))
                    .clickable { context.startActivity(Intent(context, SearchActivity::class.java)) }
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("搜索直播间 / 主播", color = Color(0xFF9AA4B2), fontSize = 11.5.sp)
            }
        }
        // Hairline divider between the top bar and the category row.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Tokens.divider))

        // 分类
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per label. A tap writes selectedCat, which restarts the loader. Tapping the
            // chip that is already selected writes an equal value, so the state does not change
            // and nothing reloads.
            LIVE_CATS.forEach { name ->
                val selected = name == selectedCat
                Box(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (selected) Tokens.primary else Color(0xFFF2F4F7))
                        .clickable { selectedCat = name }
                        .padding(horizontal = 15.dp, vertical = 6.dp),
                ) {
                    Text(
                        name,
                        color = if (selected) Color.White else Tokens.textSub,
                        fontSize = 11.5.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }

        // Two fixed columns. The header and the status rows span both columns through
        // GridItemSpan(2).
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Header row spanning both columns.
            item(span = { GridItemSpan(2) }) {
                // 标题区
                Row(
                    Modifier.padding(start = 2.dp, top = 4.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("正在直播", style = Tokens.screenTitle)
                    Spacer(Modifier.width(8.dp))
                    // The time is read when this item composes. It is not a ticking clock and does
                    // not mark when the data arrived.
                    Text(fmtTime(System.currentTimeMillis()), color = Tokens.textHint, fontSize = 10.sp)
                    Spacer(Modifier.weight(1f))
                    // Incrementing reload restarts the loader even when the category has not
                    // changed.
                    Text(
                        "刷新",
                        color = Tokens.primary,
                        fontSize = 11.sp,
                        modifier = Modifier.clickable { reload++ },
                    )
                }
            }
            when {
                // The loading check comes first because visible is also empty while fetching.
                // Without this order, the empty-state message would flash before results arrive.
                data.first -> item(span = { GridItemSpan(2) }) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 70.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            color = Tokens.primary,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(26.dp),
                        )
                    }
                }
                // Reached only after loading ends with no room passing the live filter. This
                // includes a fetch that returned rooms, none of them live.
                visible.isEmpty() -> item(span = { GridItemSpan(2) }) {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 70.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("暂无直播间", color = Tokens.textMain, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text("主播开播后会出现在这里", color = Tokens.textSub, fontSize = 11.sp)
                    }
                }
                else -> items(visible) { room ->
                    LiveCard(room, OpenRoomAction(context, room))
                }
            }
        }
    }
}

/** 直播间卡片：cover 16:10 + LIVE/热度浮层 + 标题 + 主播（圆形头像） */
@Composable
internal fun LiveCard(r: LiveRoom, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the white fill and the press ripple
    // follow the rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable(onClick = onClick),
    ) {
        // cover 1.6:1，填满列宽
        Box(Modifier.fillMaxWidth().aspectRatio(1.6f).background(Color(0xFF0B1624))) {
            // A blank cover skips the image and leaves the dark fill visible.
            if (r.cover.isNotBlank()) {
                AsyncImage(
                    model = r.cover,
                    contentDescription = r.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Drawn over the cover. The three colors are spaced evenly, so the top half stays
            // transparent and the bottom half darkens, keeping the white heat text at the bottom
            // corner readable.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Transparent, Color(0x88000000)),
                    ),
                ),
            )
            // LIVE 角标（左上）
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFFFF3B30))
                    .padding(horizontal = 5.dp, vertical = 1.5.dp),
            ) {
                // The badge is shown on every card, whatever the room's fields say.
                Text("LIVE", color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold)
            }
            Row(
                Modifier.align(Alignment.BottomEnd).padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // heatText takes precedence. When it is blank, viewers is formatted: 9999 →
                // "9999", 12345 → "1.2万", and 15999 rounds to "1.6万".
                Text(
                    text = r.heatText.ifBlank { fmtViewers(r.viewers) },
                    color = Color.White,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Column(Modifier.padding(horizontal = 8.dp, vertical = 7.dp)) {
            // Single line with an ellipsis. A blank name gets a fixed fallback title.
            Text(
                r.name.ifBlank { "精彩直播" },
                color = Tokens.textMain,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The circular box supplies a grey placeholder while the avatar loads or when it
                // fails.
                Box(
                    Modifier.size(15.dp).clip(CircleShape).background(Color(0xFFE9EEF5)),
                ) {
                    // The URL always comes from Api.avatarOf, which receives both the avatar field
                    // and the room id.
                    AsyncImage(
                        model = Api.avatarOf(r.avatar, r.id),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                Spacer(Modifier.width(4.dp))
                // Falls back from nickname to username, then to a fixed label. For example, an
                // empty nickname with username "abc" shows "abc"; if both are blank, 主播 is shown.
                Text(
                    if (r.nickname.ifBlank { r.username }.isBlank()) "主播" else r.nickname.ifBlank { r.username },
                    color = Tokens.textHint,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** 本地时间 HH:mm */
internal fun fmtTime(ms: Long): String {
    // Calendar.getInstance uses the device's default time zone, so the result is local wall-clock
    // time.
    val c = java.util.Calendar.getInstance().apply { timeInMillis = ms }
    // Uses the 24-hour field with zero padding, for example 9:05 in the evening → "21:05".
    return "%02d:%02d".format(c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE))
}

/** 观看人数：一万及以上按“万”保留一位小数，例如 12345 → "1.2万" */
internal fun fmtViewers(n: Int): String = if (n >= 10000) "%.1f万".format(n / 10000.0) else n.toString()

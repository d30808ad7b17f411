/*
 * Renders a seven-day match schedule. ScheduleScreen loads events through Api.events(7) into
 * remembered state, keeps only those on the selected day using sameDay, and shows a spinner, an
 * empty message or a list. The selected day index and the full event list live in State objects
 * that are handed to the day chips and list items, so those helpers hold the same state as the
 * screen. EventCard draws one event, using stateColor for its status pill and Btn for the action
 * button, and reports anchor taps and booking requests through its callbacks.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torrino.live.core.Api
import com.torrino.live.data.EventAnchor
import com.torrino.live.data.EventItem

@Composable
fun ScheduleScreen() {
    // ctx and scope are used only by being passed on to each EventItemContent.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped by the refresh text. Because it is the LaunchedEffect key below, each change cancels
    // any running load and starts a new one.
    var refresh by remember { mutableIntStateOf(0) }
    // Kept as a State holder, not only delegated, so the same holder can be passed to DayChipItem
    // and EventItemContent while all reads and writes it here.
    val allState = remember { mutableStateOf<List<EventItem>>(emptyList()) }
    var all by allState
    var loading by remember { mutableStateOf(true) }
    // Day offset from today, 0 to 6. It is passed as a holder to each day chip, so the chips share
    // it with the screen.
    val dayState = remember { mutableStateOf(0) }
    val dayIdx by dayState
    // Id of the event being booked, 0 when none.
    val booking = remember { mutableStateOf(0) }

    // Runs on first composition and again after each refresh. loading is set before the suspending
    // fetch, so the spinner shows until the list is replaced.
    LaunchedEffect(refresh) { loading = true; all = Api.events(7); loading = false }
    // Recomputed only when the list or the selected day changes. An event is kept when its
    // matchTime starts with that day's year-month-day key.
    val events = remember(all, dayIdx) { all.filter { sameDay(it.matchTime, dayIdx) } }

    Column(Modifier.fillMaxSize().background(Tokens.pageBg)) {
        Row(Modifier.fillMaxWidth().background(Color.White)
            .padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("赛程预告", color = Tokens.textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("今天起 7 天赛事安排", color = Tokens.textHint, fontSize = 10.5.sp)
            }
            Text("刷新", color = Tokens.primary, fontSize = 12.sp,
                modifier = Modifier.clickable { refresh++ }.padding(6.dp))
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Tokens.divider))
        // 7 日切换条
        LazyRow(Modifier.fillMaxWidth().background(Color(0xFFF7F9FC)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per offset 0 to 6. DayChipItem returns a function that is then called with
            // the item scope and index.
            items(7) { i -> DayChipItem(dayState, allState)(this, i) }
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branch order matters. loading is checked first, so the empty list that exists before
            // the first fetch shows the spinner, not the no-events message.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = Tokens.primary, strokeWidth = 2.dp)
                }
                events.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("📅", fontSize = 34.sp)
                        Spacer(Modifier.height(8.dp))
                        Text("${dayChip(dayIdx)} 暂无赛事", color = Tokens.textSub, fontSize = 13.sp)
                        Spacer(Modifier.height(5.dp))
                        Text("赛事由运营在后台录入后自动显示", color = Tokens.textHint, fontSize = 11.sp)
                    }
                }
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Items are index-based. The whole filtered list is passed so EventItemContent
                    // can pick its entry by i.
                    items(events.size) { i -> EventItemContent(events, ctx, scope, booking, allState)(this, i) }
                }
            }
        }
    }
}

/**
 * Builds the device-local date dayOffset days from now as a zero-padded key and tests it as a
 * prefix of t. Calendar.MONTH is zero-based, hence the +1, so month index 0 becomes 01. Strings
 * shorter than 10 characters cannot hold a full date and never match.
 */
internal fun sameDay(t: String, dayOffset: Int): Boolean {
    if (t.length < 10) return false
    val c = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DATE, dayOffset) }
    val key = "%04d-%02d-%02d".format(
        c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DATE))
    return t.startsWith(key)
}

/**
 * Offsets 0 and 1 get fixed words. Other offsets become a zero-padded month-day label, for example
 * offset 2 gives the date two days ahead.
 */
internal fun dayChip(i: Int): String {
    if (i == 0) return "今天"
    if (i == 1) return "明天"
    val c = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DATE, i) }
    return "%02d-%02d".format(c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DATE))
}

/**
 * Returns the pill background first and the text colour second. Any state other than the three
 * named ones, including upcoming, gets the blue pair.
 */
private fun stateColor(state: String): Pair<Color, Color> = when (state) {
    "live"     -> Color(0xFFFFE9EC) to Color(0xFFE11D48)
    "ended"    -> Color(0xFFF2F4F7) to Color(0xFF98A2B3)
    "waiting"  -> Color(0xFFFFF6E6) to Color(0xFFC77B06)
    else       -> Color(0xFFEEF5FF) to Color(0xFF0B7FE0)
}

@Composable
internal fun EventCard(item: EventItem, onAnchor: (EventAnchor) -> Unit, onBook: (EventItem) -> Unit) {
    // 第一个正在直播的主播，决定卡片底色
    val streaming = item.anchors.firstOrNull { it.live == 1 && it.streamKey.isNotBlank() }
    // The card tint depends on streaming, not on state, so a card can be tinted while its state is
    // not live.
    val (bg, fg) = stateColor(item.state)
    // Falls back from stateText to status, then to the fixed not-started text.
    val label = item.stateText.ifBlank { item.status.ifBlank { "未开始" } }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (streaming != null) Color(0xFFFFF8F9) else Color.White).padding(13.dp)
    ) {
        // 顶部：时间 + 联赛
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Reads characters 11 to 15 as the time, so matchTime is expected to look like
            // yyyy-MM-dd HH:mm. The length check avoids an out-of-range substring on shorter
            // values.
            Text(item.matchTime.let { if (it.length >= 16) it.substring(11, 16) else "--:--" },
                color = Tokens.textMain, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(5.dp))
            // Characters 5 to 9 are the month-day part of the same layout.
            Text(item.matchTime.let { if (it.length >= 10) it.substring(5, 10) else "" },
                color = Tokens.textHint, fontSize = 10.sp)
            Spacer(Modifier.width(7.dp))
            Box(Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0xFFF2F7FF))
                .padding(horizontal = 8.dp, vertical = 2.dp)) {
                Text(item.league.ifBlank { "赛事" }, color = Color(0xFF0B7FE0), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
            if (item.sportType.isNotBlank()) {
                Spacer(Modifier.width(5.dp))
                Text(item.sportType, color = Tokens.textHint, fontSize = 10.sp)
            }
            Spacer(Modifier.weight(1f))
            Box(Modifier.clip(RoundedCornerShape(999.dp)).background(bg).padding(horizontal = 9.dp, vertical = 3.dp)) {
                Text(label, color = fg, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(9.dp))
        Text("${item.homeTeam.ifBlank { "-" }}  VS  ${item.awayTeam.ifBlank { "-" }}",
            color = Tokens.textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (item.description.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            // 一段活动描述
            Text(item.description, color = Tokens.textHint, fontSize = 11.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }

        Spacer(Modifier.height(11.dp))
        // 底部：多主播头像（点直播中的 → 进直播间）+ 状态按钮
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only the first five anchors are drawn. Any others are not shown.
                item.anchors.take(5).forEach { a ->
                    val lv = a.live == 1 && a.streamKey.isNotBlank()
                    // Tapping is enabled by the same live-and-has-streamKey test used for
                    // streaming, so only anchors that are streaming call onAnchor.
                    Box(Modifier.size(48.dp).clip(CircleShape).background(Color(0xFFE9EEF5))
                        .clickable(enabled = lv) { onAnchor(a) },
                        contentAlignment = Alignment.TopStart) {
                        if (a.avatar.isNotBlank()) AsyncImage(a.avatar, a.name, Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop)
                        if (lv) Box(Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape)
                            .background(Color(0xFFE11D48)))
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // Only an upcoming event that is not yet booked gets an active button. Every other
            // state gets a disabled one, labelled ended for ended and started for anything else,
            // including live and waiting.
            when {
                item.state == "upcoming" -> if (item.booked == 1)
                    Btn("已预约", false, Color(0xFFE4E8EE)) {}
                else Btn("预约", true, Tokens.primary) { onBook(item) }
                else -> Btn(if (item.state == "ended") "已结束" else "已开赛", false, Color(0xFFE4E8EE)) {}
            }
        }
    }
}

/**
 * on controls both clickability and text colour. When it is false, the click is disabled, so
 * onClick never runs.
 */
@Composable private fun Btn(s: String, on: Boolean, c: Color, onClick: () -> Unit) {
    Box(Modifier.clip(RoundedCornerShape(999.dp)).background(c)
        .clickable(enabled = on, onClick = onClick)
        .padding(horizontal = 17.dp, vertical = 6.dp)) {
        Text(s, color = if (on) Color.White else Tokens.textHint, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
    }
}

/*
 * Renders the chat tab: a header with the current user's avatar, name and login state, a search
 * field, and a list of group rooms that opens a conversation when tapped. A single refresh counter
 * drives everything: it keys the remembered login flag and nickname and both produceState loaders,
 * so bumping it (as logout does) re-reads the stored values and refetches rooms and friends. Each
 * loader publishes a (loading, list) pair, and the list section picks a spinner, an empty message
 * or the rows from the rooms pair. RoomRow, FriendRow and SegBtn are stateless row and pill
 * composables that only draw what they are given and report taps.
 */
package com.torrino.live.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torrino.live.core.Api
import com.torrino.live.core.AppEnv
import com.torrino.live.core.Im
import com.torrino.live.data.ImFriend
import com.torrino.live.data.ImRoom

@Composable
fun ChatScreen() {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Bumping this counter is the only way the screen reloads; every remember and produceState
    // below that takes refresh as a key re-runs when it changes.
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    // 0 群聊, 1 好友
    var mode by remember { mutableStateOf(0) }
    var search by remember { mutableStateOf("") }
    // Remembered per refresh value, so login state and nickname are read once and not re-read on
    // ordinary recompositions; changes made elsewhere show up only after the next refresh bump.
    val loggedIn = remember(refresh) { Api.isLoggedIn() }
    val nick = remember(refresh) { AppEnv.getString("nick", "") }

    // produceState keeps its state object across key changes, so marking loading with value.second
    // keeps the previous room list in place until Im.rooms() returns and replaces it.
    val rooms by produceState(true to emptyList<ImRoom>(), refresh) {
        value = true to value.second
        val r = Im.rooms()
        value = false to r
    }
    val friends by produceState(true to emptyList<ImFriend>(), refresh) {
        value = true to value.second
        // Friends are only requested while logged in; otherwise the pair settles on an empty list
        // without calling Im.
        val f = if (Api.isLoggedIn()) Im.friends() else emptyList()
        value = false to f
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF7F7F7))) {
        // ── 头部：本人 + 身份徽章 ──────────────────────
        Row(
            Modifier.fillMaxWidth()
                .background(Color.White)
                .padding(start = 14.dp, end = 8.dp, top = 10.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clip comes before background so the placeholder fill is drawn as a circle behind the
            // avatar image.
            Box(Modifier.size(40.dp).clip(CircleShape).background(Color(0xFFEAF0F8)),
                contentAlignment = Alignment.Center) {
                val av = AppEnv.getString("avatar", "")
                // A missing or non-numeric uid falls back to 0, so a stored uid of "abc" is passed
                // as 0.
                val uid = AppEnv.getString("uid", "0").toIntOrNull() ?: 0
                AsyncImage(Api.avatarOf(av, uid), contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Logged in shows the nickname, or the fixed default when it is blank; a guest
                // shows the prefix plus the parsed uid, which is also 0 when unparsable.
                Text(
                    if (loggedIn) (nick.ifBlank { "U8用户" }) else "游客${AppEnv.getString("uid", "0").toIntOrNull() ?: 0}",
                    color = Tokens.textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    if (loggedIn) "已登录 · 可发言 / 可私聊" else "未登录 · 可看群聊 / 可私聊管理",
                    color = Tokens.textHint, fontSize = 10.5.sp,
                )
            }
            // The logout button exists only for logged-in users. Api.logout() must run before
            // refresh++ so the re-keyed isLoggedIn() and the friends loader see the logged-out
            // state.
            if (loggedIn) {
                Box(
                    Modifier.size(32.dp).clip(CircleShape).background(Color(0xFFF4F6FA))
                        .clickable { Api.logout(); refresh++ },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Logout, "logout", modifier = Modifier.size(15.dp), tint = Tokens.textSub) }
            }
        }

        // ── 搜索框 ─────────────────────────────────────
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Tokens.divider))
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(19.dp))
                    .background(Color(0xFFF4F6FA)).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Search, null, modifier = Modifier.size(16.dp), tint = Color(0xFF9AA4B2))
                Spacer(Modifier.width(6.dp))
                // The search text lives in this screen's state and filters the room list on every
                // keystroke.
                BasicTextField(
                    value = search, onValueChange = { search = it }, modifier = Modifier.weight(1f),
                    textStyle = androidx.compose.ui.text.TextStyle(color = Tokens.textMain, fontSize = 13.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(Tokens.primary),
                    decorationBox = { inner ->
                        if (search.isBlank()) Text("搜索群聊 / 好友", color = Color(0xFF9AA4B2), fontSize = 12.5.sp)
                        inner()
                    },
                )
                // The clear action appears only once something non-blank is typed and resets the
                // filter to show all rooms.
                if (search.isNotBlank()) {
                    Text("清除", color = Tokens.primary, fontSize = 11.sp, modifier = Modifier.clickable { search = "" }.padding(start = 6.dp))
                }
            }
        }
        Row(Modifier.fillMaxWidth().background(Color(0xFFF4F6FA)).padding(horizontal = 12.dp, vertical = 6.dp)) {
            SegBtn("群聊", mode == 0) { mode = 0 }
            Spacer(Modifier.width(8.dp))
            SegBtn("好友", mode == 1) { mode = 1 }
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Tokens.divider))

        // ── 列表 ────────────────────────────────────────
        if (mode == 1) {
            val shown = friends.second.filter { search.isBlank() || it.display.contains(search, ignoreCase = true) }
            if (shown.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (loggedIn) "暂无好友" else "登录后查看好友", color = Tokens.textHint, fontSize = 13.sp)
            } else LazyColumn(Modifier.fillMaxSize().background(Color.White)) {
                items(shown) { f ->
                    FriendRow(f) {
                        ctx.startActivity(Intent(ctx, PrivateChatActivity::class.java)
                            .putExtra("peer_id", f.friend_id).putExtra("name", f.display).putExtra("avatar", f.avatar))
                    }
                }
            }
        } else if (rooms.first) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Tokens.primary, strokeWidth = 2.dp)
            }
        } else if (rooms.second.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无群聊", color = Tokens.textHint, fontSize = 13.sp)
            }
        } else LazyColumn(Modifier.fillMaxSize().background(Color.White)) {
            // A blank query keeps every room; otherwise the match is a case-insensitive substring,
            // so "lab" matches a room named "Chem Lab". Tapping a row starts the group
            // conversation with that room's id and name.
            val shown = rooms.second.filter { search.isBlank() || it.name.contains(search, ignoreCase = true) }
            items(shown.size) { i -> with(RoomRowItem(shown, ctx, refreshState)) { Content(i) } }
        }
    }
}

@Composable
private fun SegBtn(text: String, active: Boolean, onClick: () -> Unit) {
    // The 999.dp radius exceeds half the pill's height, so the ends are fully round whatever the
    // text length. Active pills get a white fill, primary-coloured bold text; inactive ones a grey
    // fill and normal weight.
    Box(
        Modifier.clip(RoundedCornerShape(999.dp))
            .background(if (active) Color.White else Color(0xFFEBEDF0))
            .clickable { onClick() }.padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        Text(text, color = if (active) Tokens.primary else Tokens.textSub, fontSize = 12.5.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
internal fun RoomRow(room: ImRoom, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onClick() }.background(Color.White)
        .padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        // The gradient fills the square when there is no avatar; with a blank avatar the first
        // character of the name is drawn instead, and an empty name yields no letter.
        Box(
            Modifier.size(46.dp).clip(RoundedCornerShape(7.dp))
                .background(Brush.linearGradient(listOf(Tokens.primary, Tokens.primaryLight))),
            contentAlignment = Alignment.Center,
        ) {
            if (room.avatar.isNotBlank()) AsyncImage(room.avatar, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text(room.name.take(1), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(room.name, color = Tokens.textMain, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            // Newlines are replaced with spaces so a multi-line last message still fits the
            // single-line ellipsized preview; a missing or blank preview shows the placeholder
            // text.
            val preview = room.last?.preview?.replace("\n", " ")
            Text(if (preview.isNullOrBlank()) "暂无消息" else preview, color = Tokens.textHint, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            val at = room.last?.at ?: ""
            // Takes characters 11 to 15 of the timestamp, which is HH:mm when at is laid out like
            // yyyy-MM-dd HH:mm:ss; any string shorter than 16 characters shows no time.
            val timeStr = if (at.length >= 16) at.substring(11, 16) else ""
            Text(timeStr, color = Color(0xFFB2B8C2), fontSize = 10.sp)
            Spacer(Modifier.height(5.dp))
            // An unread count above zero replaces the joined or not-joined label; only one of the
            // two is ever shown.
            if (room.unread > 0) {
                Box(Modifier.clip(CircleShape).background(Tokens.accent).padding(horizontal = 5.5.dp, vertical = 1.5.dp)) {
                    Text(room.unread.toString(), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            } else Text(if (room.joined) "已加入" else "未加入", color = if (room.joined) Tokens.primary else Color(0xFFB2B8C2), fontSize = 9.sp)
        }
    }
}

@Composable
private fun FriendRow(friend: ImFriend, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onClick() }.background(Color.White)
        .padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        // Same layout as RoomRow but with a circular avatar, and the fallback letter comes from
        // display rather than a name.
        Box(
            Modifier.size(46.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(Tokens.primary, Tokens.primaryLight))),
            contentAlignment = Alignment.Center,
        ) {
            if (friend.avatar.isNotBlank()) AsyncImage(friend.avatar, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text(friend.display.take(1), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Only is_online == 1 counts as online; any other value is treated as offline here and
            // in the status text. The dot is declared after the avatar so it is drawn over it at
            // the bottom-end corner.
            if (friend.is_online == 1)
                Box(Modifier.align(Alignment.BottomEnd).size(11.dp).clip(CircleShape).background(Color(0xFF34C759)))
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(friend.display, color = Tokens.textMain, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(if (friend.is_online == 1) "在线" else "离线",
                color = if (friend.is_online == 1) Color(0xFF34C759) else Tokens.textHint, fontSize = 12.sp, maxLines = 1)
        }
        // The unread badge is shown only when the count is positive; otherwise the trailing slot
        // stays empty, as friends have no joined label.
        if (friend.unread > 0) {
            Box(Modifier.clip(CircleShape).background(Tokens.accent).padding(horizontal = 5.5.dp, vertical = 1.5.dp)) {
                Text(friend.unread.toString(), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/*
 * Shows a group chat room. ChatRoomActivity reads the room id, name and member count from its
 * intent and hands them to ChatRoomScreen, which finishes the activity on back. ChatRoomScreen
 * holds the message list, a set of ids already shown and the highest id so far. It loads history
 * once, then polls for newer messages every three seconds, and a send posts the text and polls at
 * once. Both paths merge results through addAll, so a message fetched twice appears once. Tapping
 * another member's bubble stores their uid in profileUid, which opens ProfileDialog, where a
 * private chat can be started.
 */
package com.torrino.live.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrino.live.core.Im
import com.torrino.live.data.ImMsg
import com.torrino.live.data.ImProfile
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatRoomActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras fall back to 0 for the room id and member count, and the name falls back
        // to a default title.
        val roomId = intent.getIntExtra("room_id", 0)
        val name = intent.getStringExtra("name") ?: "聊天"
        val members = intent.getIntExtra("members", 0)
        setContent { U8Theme { ChatRoomScreen(roomId, name, members) { finish() } } }
    }
}

/** 群聊：历史 + 每 3 秒轮询新消息；点成员看资料，可私聊时进入私聊页。 */
@Composable
internal fun ChatRoomScreen(roomId: Int, name: String, members: Int, onBack: () -> Unit) {
    val list = remember { mutableStateListOf<ImMsg>() }
    // list, seen and lastId are shared with addAll and sendAndPoll. seen keeps every id already in
    // list, so overlapping fetches never add a second row with the same id, and the LazyColumn
    // keys depend on that.
    val seen = remember { mutableSetOf<Int>() }
    val lastId = remember { mutableStateOf(0) }
    val errHint = remember { mutableStateOf("") }
    // 0 means no dialog is shown; any positive uid opens ProfileDialog for that member.
    val profileUid = remember { mutableStateOf(0) }
    var input by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Keyed on roomId, so a new room id restarts the effect, and leaving composition cancels the
    // endless polling loop.
    LaunchedEffect(roomId) {
        addAll(list, seen, lastId, Im.history(roomId))
        // loading is cleared only after history returns, so the empty-room hint cannot appear
        // before the first load finishes.
        loading = false
        scrollBottom(list, listState)
        while (true) {
            // Each cycle reads lastId.value afresh, so ids already added by a send in between are
            // not fetched again.
            delay(3000)
            if (addAll(list, seen, lastId, Im.poll(roomId, lastId.value))) scrollBottom(list, listState)
        }
    }

    // imePadding lifts the whole column, keeping the input row above the on-screen keyboard.
    Column(Modifier.fillMaxSize().background(Color(0xFFF2F4F7)).imePadding()) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "back") }
            // weight with fill = false lets a long name shrink and ellipsize while the member
            // count beside it stays visible.
            Text(name, color = Tokens.textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            Text(" ($members)", color = Tokens.textHint, fontSize = 13.sp)
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Tokens.divider))
        // Takes all the height left between the header and the input row.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // loading is checked first, so the empty hint shows only after history has come back
            // with nothing.
            when {
                loading -> Text("加载中…", color = Tokens.textHint, fontSize = 13.sp)
                list.isEmpty() -> Text("还没有消息，来说两句吧", color = Tokens.textHint, fontSize = 13.sp)
                else -> LazyColumn(
                    Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(12.dp, 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keys are message ids, which must be unique within the list; the seen set
                    // guarantees that.
                    items(list.size, key = { list[it].id }) { i -> with(ChatRoomMsgItem(list, list, profileUid)) { Content(i) } }
                }
            }
        }
        // A send error stays on screen until it is tapped; the tap clears errHint, which hides the
        // banner.
        if (errHint.value.isNotBlank()) {
            Text(errHint.value, color = Color(0xFFB26A00), fontSize = 11.5.sp,
                modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF3E0)).clickable { errHint.value = "" }
                    .padding(horizontal = 12.dp, vertical = 7.dp))
        }
        Row(
            Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An edit that would go past 500 characters is rejected whole, so a long paste leaves
            // the field unchanged rather than cut short.
            TextField(
                value = input, onValueChange = { if (it.length <= 500) input = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("说点什么…") }, shape = RoundedCornerShape(18.dp), singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFFF2F4F7), unfocusedContainerColor = Color(0xFFF2F4F7),
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            Spacer(Modifier.width(8.dp))
            // The button is enabled only when the trimmed text is non-empty, so whitespace-only
            // input cannot be sent.
            val text = input.trim()
            Box(
                Modifier.clip(RoundedCornerShape(999.dp)).background(if (text.isNotEmpty()) Tokens.primary else Color(0xFFE2E6EC))
                    .clickable(enabled = text.isNotEmpty()) {
                        // The field is cleared before the network call, and the trimmed text was
                        // captured already, so typing during the send does not change what is
                        // sent.
                        input = ""
                        scope.launch { sendAndPoll(roomId, text, errHint, lastId, list, seen, listState) }
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) { Text("发送", color = if (text.isNotEmpty()) Color.White else Color(0xFF9AA4B2), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }
    }
    if (profileUid.value > 0) ProfileDialog(profileUid.value) { profileUid.value = 0 }
}

/** 成员资料；可私聊（can_dm 且不是自己）时给出私聊入口 */
@Composable
private fun ProfileDialog(uid: Int, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Starts as null and fetches the profile; a new uid restarts the fetch.
    val p by produceState<ImProfile?>(null, uid) { value = Im.profile(uid) }
    // Until the profile arrives, the title shows loading, the body is empty and there is no
    // private-chat button. The button needs canDm and a profile that is not the user's own. It
    // dismisses the dialog first, then starts PrivateChatActivity with the peer's id, name and
    // avatar.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(p?.name ?: "加载中…") },
        text = { p?.let { Text("Lv.${it.level}${if (it.isAnchor == 1) " · 主播" else ""}\n加入于 ${it.joinedAt}") } },
        confirmButton = {
            val pr = p
            if (pr != null && pr.canDm && !pr.mine) TextButton(onClick = {
                onDismiss()
                ctx.startActivity(Intent(ctx, PrivateChatActivity::class.java)
                    .putExtra("peer_id", pr.id).putExtra("name", pr.name).putExtra("avatar", pr.avatar))
            }) { Text("私聊") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/** 与上一条相隔 5 分钟以上（或是第一条）时插入时间分隔 */
internal fun needTimeDivider(prev: ImMsg?, msg: ImMsg): Boolean = prev == null || msg.ts - prev.ts >= 300

/**
 * Shown above a message when needTimeDivider is true. For example, prev.ts 1000 and msg.ts 1300
 * differ by 300, which is enough, while 1299 is not.
 */
@Composable
internal fun TimeDivider(createdAt: String) {
    // "yyyy-MM-dd HH:mm:ss" shows as "MM-dd HH:mm"; anything shorter is shown as it is.
    Text(if (createdAt.length >= 16) createdAt.substring(5, 16) else createdAt, color = Color(0xFF9AA4B2), fontSize = 10.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}

/** 群消息气泡：连续同一发送者的消息靠得更紧；点别人的消息看其资料。 */
@Composable
internal fun MsgBubble(msg: ImMsg, prev: ImMsg?, onProfile: (Int) -> Unit) {
    // The same sender as prev gives a 0dp gap. A new sender, or the first message, gives 4dp; with
    // a null prev the ids never match.
    val top = if (prev?.sender_id == msg.sender_id) 0.dp else 4.dp
    // The user's own messages are not clickable, so their own profile cannot be opened from a
    // bubble.
    Box(Modifier.fillMaxWidth().padding(top = top).clickable(enabled = !msg.mine) { onProfile(msg.sender_id) }) {
        MessageBubble(msg)
    }
}

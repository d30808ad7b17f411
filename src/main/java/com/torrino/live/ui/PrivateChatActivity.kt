package com.torrino.live.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torrino.live.core.AppEnv
import com.torrino.live.core.Im
import com.torrino.live.data.ImMsg
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PrivateChatActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing peer_id becomes 0; name falls back to a generic label, avatar to empty.
        val peerId = intent.getIntExtra("peer_id", 0)
        val name = intent.getStringExtra("name") ?: "好友"
        val avatar = intent.getStringExtra("avatar") ?: ""
        setContent { U8Theme { PrivateChatScreen(peerId, name, avatar) { finish() } } }
    }
}

@Composable
internal fun PrivateChatScreen(peerId: Int, peerName: String, peerAvatar: String, onBack: () -> Unit) {
    val messages = remember { mutableStateListOf<ImMsg>() }
    var inputText by remember { mutableStateOf("") }
    var listLoading by remember { mutableStateOf(true) }
    var toastMessage by remember { mutableStateOf("") }
    var emojiOpen by remember { mutableStateOf(false) }
    var lastPolledId by remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    fun doSend() {
        val text = inputText.trim()
        if (text.isEmpty()) return
        // The field is cleared before the network call. A failed send shows the toast and does not
        // restore the text.
        inputText = ""
        val myUid = AppEnv.getString("uid", "0").toIntOrNull() ?: 0
        scope.launch {
            val r = Im.sendPrivate(peerId, text)
            if (!r.first) {
                // The server's reason is shown when it is not blank; otherwise the fixed fallback
                // text is shown.
                toastMessage = r.second.ifBlank { "发送失败，可能当前不允许私聊" }
            } else {
                // Before merging the poll result, every entry with an id of 2000000000 or more is
                // dropped, so only ids below that bound take part in the max-id calculation that
                // follows.
                messages.removeAll { it.id >= 2000000000 }
                val news = Im.privatePoll(peerId, lastPolledId)
                // Only ids not already listed are added. The LazyColumn keys items by id, and a
                // duplicate key would throw at layout.
                news.forEach { m -> if (messages.none { it.id == m.id }) messages.add(m) }
                // The poll cursor becomes the highest id now shown. If the list is empty, the
                // previous cursor is kept.
                lastPolledId = messages.maxOfOrNull { it.id } ?: lastPolledId
                // The short pause lets the LazyColumn compose the new rows before scrolling to the
                // last index.
                delay(60)
                try {
                    // If the list is empty, messages.size - 1 is -1. Scroll failures are swallowed
                    // here so a send never fails on scrolling.
                    listState.animateScrollToItem(messages.size - 1)
                } catch (e: Exception) {
                }
            }
        }
    }

    // This is keyed on peerId, so a new peer reloads. The list is cleared first so the previous
    // peer's messages do not remain.
    LaunchedEffect(peerId) {
        // A non-positive peerId stops loading and shows the toast instead of making any request.
        if (peerId <= 0) { listLoading = false; toastMessage = "好友信息缺失"; return@LaunchedEffect }
        val list = Im.privateMessages(peerId, 40, 0)
        messages.clear()
        messages.addAll(list)
        // With empty history this stays 0, and the poll loop below skips fetching until a
        // successful send raises it.
        lastPolledId = list.maxOfOrNull { it.id } ?: 0
        listLoading = false
        if (list.isNotEmpty()) {
            // listLoading has just turned false, so the LazyColumn replaces the spinner in the
            // next frame; the delay lets it appear before scrolling.
            delay(80)
            try {
                listState.animateScrollToItem(messages.size - 1)
            } catch (e: Exception) {
            }
        }
    }

    // 轮询
    LaunchedEffect(peerId) {
        if (peerId <= 0) return@LaunchedEffect
        // The loop only ends when this effect is cancelled, either when peerId changes or when the
        // screen leaves composition.
        while (true) {
            delay(3000)
            if (lastPolledId > 0) {
                val news = Im.privatePoll(peerId, lastPolledId)
                if (news.isNotEmpty()) {
                    // This uses the same de-duplication as doSend, because both paths can return
                    // the same ids.
                    news.forEach { m -> if (messages.none { it.id == m.id }) messages.add(m) }
                    lastPolledId = messages.maxOfOrNull { it.id } ?: lastPolledId
                }
            }
            if (messages.isNotEmpty()) {
                try {
                    listState.animateScrollToItem(messages.size - 1)
                } catch (e: Exception) {
                }
            }
        }
    }

    // imePadding keeps the input row above the soft keyboard.
    Column(Modifier.fillMaxSize().background(Color(0xFFF2F4F7)).imePadding()) {
        // header
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Box(
                Modifier.size(30.dp).clip(CircleShape).background(Color(0xFFE9EEF5)),
                contentAlignment = Alignment.TopStart,
            ) {
                if (peerAvatar.isNotBlank()) AsyncImage(peerAvatar, null, modifier = Modifier.fillMaxSize())
            }
            Spacer(Modifier.width(8.dp))
            Text(
                text = peerName, modifier = Modifier.weight(1f),
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                color = Color(0xFF1B2430), maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFE2E6EC)))

        // messages
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Loading is checked before emptiness, so an empty list shows the hint only after the
            // first fetch ends. listState is attached only in the list branch.
            when {
                listLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("加载中…", color = Tokens.textHint, fontSize = 13.sp)
                }
                messages.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("还没有聊天记录，打个招呼吧", color = Tokens.textHint, fontSize = 13.sp)
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(), state = listState,
                        contentPadding = PaddingValues(12.dp, 10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        items(messages, key = { it.id }) { m ->
                            MessageBubble(m)
                        }
                    }
                }
            }
        }
        if (toastMessage.isNotBlank()) {
            // Tapping the bar clears the text, which hides it.
            Box(Modifier.fillMaxWidth().background(Color(0xFFFFF3E0)).clickable { toastMessage = "" }
                .padding(horizontal = 12.dp, vertical = 7.dp), contentAlignment = Alignment.TopStart) {
                Text(toastMessage, color = Color(0xFFB26A00), fontSize = 11.5.sp)
            }
        }
        if (emojiOpen) {
            val emojiList = listOf("😀","😂","😅","😍","😘","😎","👍","👏","🙏","💪","🔥","💥","⚽","🏀","🏆","🎉","💰","💎")
            Row(
                Modifier.fillMaxWidth().background(Color.White).horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                // Appending is capped at 500 UTF-16 units, the same limit as the TextField. Each
                // emoji here counts as 2, so "😀" adds 2 to the length.
                emojiList.forEach { e -> Text(e, Modifier.clickable { inputText = (inputText + e).take(500) }.padding(horizontal = 6.dp, vertical = 2.dp), fontSize = 20.sp) }
            }
        }
        // input
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding()
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(32.dp).clip(CircleShape).clickable { emojiOpen = !emojiOpen }, contentAlignment = Alignment.Center) { Text("😊", fontSize = 18.sp) }
            Spacer(Modifier.width(4.dp))
            TextField(
                value = inputText, onValueChange = { if (it.length <= 500) inputText = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("说点什么…") }, shape = RoundedCornerShape(18.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFFF2F4F7), unfocusedContainerColor = Color(0xFFF2F4F7),
                    focusedTextColor = Color(0xFF1B2430), unfocusedTextColor = Color(0xFF1B2430),
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                ),
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            // Trimming disables sending for whitespace-only input, matching the empty check in
            // doSend.
            val sendEnabled = inputText.trim().isNotEmpty()
            Box(
                Modifier.size(36.dp).clip(CircleShape)
                    .background(if (sendEnabled) Tokens.primary else Color(0xFFE2E6EC)),
                contentAlignment = Alignment.Center,
            ) {
                IconButton(
                    onClick = ::doSend,
                    modifier = Modifier.size(36.dp),
                    enabled = sendEnabled,
                ) {
                    Icon(
                        Icons.Filled.Send, "send",
                        modifier = Modifier.size(17.dp),
                        tint = if (sendEnabled) Color.White else Color(0xFF9AA4B2),
                    )
                }
            }
        }
    }
}

/**
 * ts is in seconds. It is multiplied by 1000 for Calendar and shown as HH:mm in the device time
 * zone; for example, 3600 gives "01:00" in UTC. Zero or a negative value gives "".
 */
internal fun hm(ts: Long): String {
    if (ts <= 0) return ""
    val cal = java.util.Calendar.getInstance().apply { timeInMillis = ts * 1000 }
    return "%02d:%02d".format(cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE))
}

internal fun dayKey(ts: Long): String {
    if (ts <= 0) return ""
    val cal = java.util.Calendar.getInstance().apply { timeInMillis = ts * 1000 }
    // Calendar months start at 0, hence the +1. Month and day are zero-padded to two digits.
    return "%d-%02d-%02d".format(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.DAY_OF_MONTH))
}

@Composable
internal fun MessageBubble(msg: ImMsg) {
    val mine = msg.mine
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        if (!mine) {
            // Sender labels appear only on others' messages. A blank name falls back to "对方", and
            // sender_admin == 1 appends the admin tag.
            Text(
                text = (msg.sender_name.ifBlank { "对方" }) +
                    (if (msg.sender_admin == 1) " · 管理" else ""),
                color = Color(0xFF9AA4B2), fontSize = 9.5.sp, modifier = Modifier.padding(start = 4.dp, bottom = 2.dp)
            )
        }
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (!mine) {
                Box(Modifier.size(28.dp).clip(CircleShape).background(Color(0xFFE9EEF5)), contentAlignment = Alignment.TopStart) {
                    if (msg.sender_avatar.isNotBlank()) AsyncImage(msg.sender_avatar, null, modifier = Modifier.fillMaxSize())
                }
                Spacer(Modifier.width(6.dp))
            }
            // The 3dp corner sits on the avatar side: top-end for own messages, top-start for
            // others.
            val shape = if (mine) RoundedCornerShape(topStart = 12.dp, topEnd = 3.dp, bottomStart = 12.dp, bottomEnd = 12.dp)
                else RoundedCornerShape(topStart = 3.dp, topEnd = 12.dp, bottomStart = 12.dp, bottomEnd = 12.dp)
            Box(
                modifier = Modifier.widthIn(max = 250.dp).clip(shape)
                    .background(if (mine) Tokens.primary else Color.White)
                    .padding(horizontal = 11.dp, vertical = 8.dp),
            ) {
                // A recall overrides the type. A file shows its URL, and any unlisted type shows
                // its content as plain text.
                Text(
                    if (msg.is_recalled == 1) "[消息已撤回]"
                    else if (msg.type == "image") "[图片]"
                    else if (msg.type == "voice") "[语音]"
                    else if (msg.type == "video") "[视频]"
                    else if (msg.type == "file") "[文件] ${msg.file_url}"
                    else msg.content,
                    color = if (mine) Color.White else Color(0xFF1B2430),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
            // Own messages put the avatar after the bubble, so it sits at the right edge.
            if (mine) {
                Spacer(Modifier.width(6.dp))
                Box(Modifier.size(28.dp).clip(CircleShape).background(Color(0xFFE9EEF5)), contentAlignment = Alignment.TopStart) {
                    if (msg.sender_avatar.isNotBlank()) AsyncImage(msg.sender_avatar, null, modifier = Modifier.fillMaxSize())
                }
            }
        }
    }
}

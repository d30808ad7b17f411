/*
 * Builds the profile tab: a gradient header card with avatar, name, level badge and three stats, a
 * login banner for guests, four shortcut tiles, a growth-level panel with a progress bar and
 * sign-in button, a list of feature rows, an update message, and logout. Login state, uid and
 * nickname are read from Api and AppEnv, and the MeInfo profile is fetched, again each time the
 * integer tick changes. Returning from the login launcher and tapping logout both bump it. Almost
 * every tap target opens a web page through openPage when logged in and falls back to goLogin
 * otherwise. Sign-in and update checks run in the composition's coroutine scope and report through
 * one shared busy flag and message.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torrino.live.core.Api
import com.torrino.live.core.AppEnv
import com.torrino.live.data.MeInfo
import kotlinx.coroutines.launch

/** 我的 tab */
@Composable
fun MeScreen() {
    val ctx = LocalContext.current
    // Refresh key for this screen. Every remember below and the produceState are keyed on it, so
    // incrementing it is how stored login data is re-read and me is fetched again.
    var tick by remember { mutableIntStateOf(0) }
    // The message and busy flags are kept as MutableState holders with delegated vars over them.
    // The same objects can then be passed to signIn and checkUpdate while the screen reads and
    // writes them by name. Both actions share this one message slot and busy flag.
    val updMsgState = remember { mutableStateOf("") }
    var updMsg by updMsgState
    val updBusyState = remember { mutableStateOf(false) }
    var updBusy by updBusyState
    val scope = rememberCoroutineScope()
    // Cached until tick changes, so a login or logout that does not bump tick is not reflected
    // here.
    val loggedIn = remember(tick) { Api.isLoggedIn() }
    // A missing uid defaults to "0", and a stored value that is not numeric also becomes 0, so uid
    // is always an Int.
    val uid = remember(tick) { AppEnv.getString("uid", "0").toIntOrNull() ?: 0 }
    val nick = remember(tick) { AppEnv.getString("nick", "") }
    // Starts as null and relaunches whenever tick changes, cancelling any fetch still running. A
    // guest gets null without Api.me being called, and every field read from me below falls back
    // to a default while it is null.
    val me by produceState<MeInfo?>(null, tick) {
        value = if (Api.isLoggedIn()) Api.me() else null
    }
    // 返回刷新 me：登录/个人页关闭后本页重新拉 me
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { tick++ }
    // The launcher callback increments tick for every result code, a cancelled login included, so
    // coming back from LoginActivity always refreshes the screen. Pages opened through openPage
    // use plain startActivity and do not bump tick.
    fun goLogin() { launcher.launch(Intent(ctx, LoginActivity::class.java)) }

    Column(
        Modifier.fillMaxSize()
            .background(Color(0xFFF2F4F7))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // ── 渐变个人卡 ──
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF2E7BF6), Color(0xFF1B6BEF), Color(0xFF3D8BFF))
                    )
                )
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(58.dp).clip(CircleShape).background(Color(0x33FFFFFF)),
                    contentAlignment = Alignment.Center
                ) {
                    // The avatar source is read from AppEnv on each recomposition rather than
                    // being keyed on tick, and is combined with uid by Api.avatarOf. uid is 0 when
                    // nothing is stored.
                    AsyncImage(
                        model = Api.avatarOf(AppEnv.getString("avatar", ""), uid),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize().clip(CircleShape)
                    )
                }
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A logged-in user with a blank stored nickname gets the default name; a
                        // guest always gets the guest label, whatever nick holds.
                        Text(
                            if (loggedIn) nick.ifBlank { "U8用户" } else "游客",
                            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.width(6.dp))
                        Box(
                            Modifier.clip(RoundedCornerShape(4.dp))
                                .background(Color(0xFFFFD54F))
                                .padding(horizontal = 5.dp, vertical = 1.dp)
                        ) {
                            // The badge floor is 1 only when logged in. Logged out with me null
                            // gives VIP0, logged in with no level gives VIP1, and level 3 gives
                            // VIP3.
                            Text(
                                "VIP${maxOf(me?.level ?: 0, if (loggedIn) 1 else 0)}",
                                color = Color(0xFF7A4A00),
                                fontSize = 8.5.sp, fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (loggedIn) "ID：$uid" else "ID：--",
                        color = Color(0xCCFFFFFF), fontSize = 11.sp
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        if (loggedIn) "已绑定账号" else "未绑定手机号",
                        color = Color(0x99FFFFFF), fontSize = 10.sp
                    )
                }
                Box(
                    Modifier.size(30.dp).clip(CircleShape).background(Color(0x33FFFFFF))
                        .clickable {
                            // The gear opens the profile web page for members and sends guests to
                            // login.
                            if (loggedIn) openPage(ctx, "/mobile/user.php", "个人资料")
                            else goLogin()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.Settings, "setting", tint = Color.White,
                        modifier = Modifier.size(16.dp))
                }
            }

            Spacer(Modifier.height(13.dp))
            // ── 3 格数据 ──
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0x26FFFFFF))
                    .padding(vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While me is null these cells show 0 coins, +0 experience and 1 day.
                StatCell(fmtCoins(me?.coins ?: 0.0), "金币余额", Modifier.weight(1f))
                Box(Modifier.width(0.5.dp).height(26.dp).background(Color(0x33FFFFFF)))
                StatCell("+${me?.exp ?: 0}", "经验值", Modifier.weight(1f))
                Box(Modifier.width(0.5.dp).height(26.dp).background(Color(0x33FFFFFF)))
                StatCell("${me?.days ?: 1}", "加入天数", Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(10.dp))
        // Shown only to guests, followed by its own spacer so the gap before the tiles stays at
        // 10dp either way.
        if (!loggedIn) {
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFFFF8E6))
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("登录后可签到、发言、私信管理",
                    color = Color(0xFFB07400), fontSize = 11.5.sp,
                    modifier = Modifier.weight(1f))
                Text("立即登录",
                    color = Tokens.primary, fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { goLogin() }.padding(4.dp))
            }
            Spacer(Modifier.height(10.dp))
        }
        // ── 快捷 4 项 ──
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each tile repeats the same gate: members open the named web path, and guests go to
            // login and refresh on return.
            QuickItem(Icons.Filled.Chat, "我的私信", Modifier.weight(1f)) {
                if (loggedIn) openPage(ctx, "/mobile/chat.php", "我的私信") else goLogin()
            }
            QuickItem(Icons.Filled.Favorite, "我的关注", Modifier.weight(1f)) {
                if (loggedIn) openPage(ctx, "/m_follows", "我的关注") else goLogin()
            }
            QuickItem(Icons.Filled.History, "观看历史", Modifier.weight(1f)) {
                if (loggedIn) openPage(ctx, "/m_history", "观看历史") else goLogin()
            }
            QuickItem(Icons.Filled.CardGiftcard, "我的礼物", Modifier.weight(1f)) {
                if (loggedIn) openPage(ctx, "/m_gifts", "我的礼物") else goLogin()
            }
        }

        Spacer(Modifier.height(10.dp))
        // ── 成长等级 ──
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFEAF3FF)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.Shield, null, tint = Tokens.primary,
                        modifier = Modifier.size(17.dp))
                }
                Spacer(Modifier.width(9.dp))
                Column(Modifier.weight(1f)) {
                    // Unlike the header badge, the floor here is 1 even when logged out, so a
                    // guest sees V1 in this panel and VIP0 in the card above.
                    Text("V${maxOf(me?.level ?: 0, 1)} 成长等级",
                        color = Tokens.textMain, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                    Text("继续活跃可提升等级", color = Tokens.textHint,
                        fontSize = 10.sp)
                }
                // 签到：未登录先去登录
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFFFF9F1C))
                        .clickable {
                            // Sign-in does not check updBusy before launching. It reports through
                            // the same busy and message holders that the update row uses.
                            if (!loggedIn) goLogin()
                            else scope.launch { signIn(updBusyState, updMsgState) }
                        }
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    Text("去签到", color = Color.White, fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(12.dp))
            Box(
                Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFFEDF1F6))
            ) {
                // Experience is clamped to 0..1000 and scaled to a fraction: 350 gives 0.35, and
                // 1500 gives 1.0.
                val frac = (me?.exp ?: 0).coerceIn(0, 1000) / 1000f
                // A floor of 0.02 keeps a sliver of the bar visible at zero experience.
                Box(
                    Modifier.fillMaxWidth(maxOf(frac, 0.02f)).height(5.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Brush.horizontalGradient(
                            listOf(Color(0xFF4A9EFF), Color(0xFF2E7BF6)))
                        )
                )
            }
            Spacer(Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.Top) {
                // The raw, unclamped experience is printed, so 1500 EXP can sit beside 100%.
                Text("${me?.exp ?: 0} EXP",
                    color = Tokens.textHint, fontSize = 10.sp)
                Spacer(Modifier.weight(1f))
                // Integer division of the clamped value: 355 gives 35%, and any value of 1000 or
                // more gives 100%.
                Text(
                    "${(me?.exp ?: 0).coerceIn(0, 1000) / 10}%",
                    color = Tokens.textHint, fontSize = 10.sp
                )
            }

            Spacer(Modifier.height(9.dp))
            // ── 特权 ──
            Box(
                Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xFFF2F4F7))
                    .padding(horizontal = 7.dp, vertical = 3.dp)
            ) { Text("暂无特权信息", color = Color(0xFF9AA4B2), fontSize = 9.5.sp) }
        }

        Spacer(Modifier.height(10.dp))
        // ── 常用功能 ──
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
        ) {
            // Feature rows use the same login gate as the tiles, except the last one, which checks
            // for updates in place.
            ListRow("主播中心") {
                if (loggedIn) openPage(ctx, "/m_apply_anchor", "主播中心") else goLogin()
            }
            Divider()
            ListRow("我的预约") {
                if (loggedIn) openPage(ctx, "/app/bookings", "我的预约") else goLogin()
            }
            Divider()
            ListRow("我的收藏") {
                if (loggedIn) openPage(ctx, "/m_favorites", "我的收藏") else goLogin()
            }
            Divider()
            ListRow("检查更新") {
                // Ignores taps while a check or sign-in still holds the busy flag.
                if (updBusy) return@ListRow
                // Set before launching, so a second tap arriving before the coroutine starts
                // already sees busy. Clearing the message hides the previous result.
                updBusy = true; updMsg = ""
                scope.launch { checkUpdate(updBusyState, updMsgState) }
            }
        }
        // Appears only when there is text. Tapping the box clears it, which removes the box.
        if (updMsg.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFEAF3FF))
                    .clickable { updMsg = "" }
                    .padding(11.dp)
            ) { Text(updMsg, color = Tokens.primary, fontSize = 11.5.sp) }
        }

        if (loggedIn) {
            Spacer(Modifier.height(16.dp))
            // Shown only when logged in.
            Box(
                Modifier.fillMaxWidth().height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(Color.White)
                    .clickable { Api.logout(); tick++ },
                contentAlignment = Alignment.Center
            ) { Text("退出登录", color = Tokens.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        }

        Spacer(Modifier.height(20.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The version label is read from AppEnv on each composition.
            Text("U8直播 v${AppEnv.versionName()}", color = Color(0xFFB4BCC8), fontSize = 10.sp)
        }
        Spacer(Modifier.height(14.dp))
    }
}

/**
 * One header stat: a bold value over a smaller label. Width comes from the caller's weight
 * modifier.
 */
@Composable
private fun StatCell(num: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(num, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = Color(0xCCFFFFFF), fontSize = 9.5.sp)
    }
}

/**
 * A shortcut tile whose label is also the icon's content description. The whole column is the
 * click target.
 */
@Composable
private fun QuickItem(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = label, tint = Color(0xFF5A6B80), modifier = Modifier.size(21.dp))
        Spacer(Modifier.height(5.dp))
        Text(label, color = Tokens.textMain, fontSize = 10.5.sp)
    }
}

/**
 * A full-width tappable row with the title taking the remaining width and a trailing chevron.
 */
@Composable
private fun ListRow(title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = Tokens.textMain, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Icon(Icons.Filled.ArrowForwardIos, null, tint = Color(0xFFC3CAD4), modifier = Modifier.size(12.dp))
    }
}

/**
 * Inset 14dp from the start to line up with ListRow's horizontal padding, leaving the end flush.
 */
@Composable
private fun Divider() {
    Box(Modifier.fillMaxWidth().padding(start = 14.dp).height(0.5.dp).background(Color(0xFFF0F3F6)))
}

/**
 * Values of 10000 or more are shown in units of ten thousand with one decimal, so 12345 gives
 * "1.2万". Whole values below that drop the decimals (500.0 gives "500"), and anything else keeps
 * two (12.5 gives "12.50").
 */
private fun fmtCoins(v: Double): String = if (v >= 10000) "%.1f万".format(v / 10000) else {
    if (v % 1.0 == 0.0) "${v.toInt()}" else "%.2f".format(v)
}

/**
 * Opens WebPageActivity with the site path and page title as the "path" and "title" extras. It is
 * started directly, so no result comes back to this screen.
 */
private fun openPage(ctx: android.content.Context, path: String, title: String) {
    ctx.startActivity(Intent(ctx, WebPageActivity::class.java).apply {
        putExtra("path", path)
        putExtra("title", title)
    })
}

/*
 * Presents a phone-number login screen in Jetpack Compose and finishes the activity with RESULT_OK
 * once a login call succeeds. LoginScreen keeps every form field in remembered Compose state. The
 * phone, password, tab, error, busy and consent values are held as MutableState objects so that
 * code outside the composable can read and write them. Pressing the login button passes those
 * holders to LoginClick. loginAction checks the phone length and the consent box, raises busy,
 * launches Api.login in a coroutine scope, then reports the outcome by writing err or calling
 * onSuccess. Recomposition shows the spinner, the error text or neither as those states change.
 */
package com.torrino.live.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrino.live.R
import com.torrino.live.core.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 登录页；登录成功以 RESULT_OK 结束，MeScreen 据此刷新。 */
class LoginActivity : ComponentActivity() {
    /**
     * onBack only finishes, so the caller sees the default non-OK result when the user closes the
     * screen or taps the browse link. onSuccess calls setResult before finish() because finish()
     * delivers whatever result was last set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { U8Theme { LoginScreen(onBack = { finish() }, onSuccess = { setResult(RESULT_OK); finish() }) } }
    }
}

/** 登录页：验证码登录（默认）与密码登录，登录前需勾选同意用户协议与隐私政策。 */
@Composable
fun LoginScreen(onBack: () -> Unit, onSuccess: () -> Unit) {
    val context = LocalContext.current
    // Values are remembered, so they survive recomposition but not activity recreation. The holder
    // objects are kept apart from their delegated vars because the login action needs the
    // MutableState itself to write results back after its coroutine finishes.
    val tabState = remember { mutableIntStateOf(0) }
    var tab by tabState   // 0 验证码（默认）1 密码
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    var code by remember { mutableStateOf("") }
    val pwdState = remember { mutableStateOf("") }
    var pwd by pwdState
    val errState = remember { mutableStateOf("") }
    var err by errState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // Consent starts checked, so a user who never touches the box still passes the agreement check
    // in loginAction.
    val agreedState = remember { mutableStateOf(true) }
    var agreed by agreedState
    val scope = rememberCoroutineScope()
    // This is redefined on every recomposition, so each click passes the current state holders and
    // the scope that rememberCoroutineScope ties to this composition.
    fun doLogin() { LoginClick(scope, phoneState, errState, agreedState, busyState, onSuccess, tabState, pwdState)() }
    Column(Modifier.fillMaxSize().background(Color(0xFFFFFFFF))) {
        // 顶部品牌区：浅蓝渐变 + 关闭按钮 + Logo
        Box(Modifier.fillMaxWidth().height(186.dp)
            .background(Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFF2F6FC), Color(0xFFE9F0F9))))) {
            // The close button sits at the top left; statusBarsPadding keeps it below the system
            // status bar inside the 186 dp gradient header.
            Box(Modifier.statusBarsPadding().padding(10.dp).size(32.dp).clip(CircleShape)
                .background(Color(0x0F1B2430)).clickable { onBack() }, contentAlignment = Alignment.Center) {
                androidx.compose.material3.Icon(Icons.Filled.Close, "close", Modifier.size(16.dp), tint = Tokens.textSub)
            }
            // 品牌 Logo，白色圆角底框
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)).background(Color.White)
                    .padding(9.dp),
                    contentAlignment = Alignment.Center) {
                    Image(painter = painterResource(R.drawable.u8_logo_mark), contentDescription = "U8",
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                Spacer(Modifier.height(10.dp))
                Text("U8直播", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Tokens.textMain)
                Spacer(Modifier.height(5.dp))
                Text("登录后可关注主播 · 送礼物 · 私聊管理", fontSize = 10.5.sp, color = Tokens.textHint)
            }
        }
        // 登录卡
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(16.dp))
            .background(Color.White).padding(horizontal = 16.dp, vertical = 18.dp)) {
            // 验证码登录 / 密码登录
            Row(Modifier.fillMaxWidth()) {
                listOf("验证码登录", "密码登录").forEachIndexed { i, s ->
                    val on = tab == i
                    // Switching tabs also clears err, so a message from one mode does not linger
                    // in the other. The typed phone and password are kept.
                    Column(Modifier.clickable { tab = i; err = "" }.padding(end = 22.dp, bottom = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(s, color = if (on) Tokens.textMain else Tokens.textHint, fontSize = if (on) 15.sp else 14.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
                        Spacer(Modifier.height(5.dp))
                        // The inactive tab's underline shrinks to 0 dp width but keeps its 2.5 dp
                        // height, so both tab columns stay the same height and the row does not
                        // jump when switching.
                        Box(Modifier.width(if (on) 22.dp else 0.dp).height(2.5.dp).clip(RoundedCornerShape(2.dp))
                            .background(if (on) Tokens.primary else Color.Transparent))
                    }
                }
            }
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFF0F3F6)))
            Spacer(Modifier.height(14.dp))

            Text("账号", fontSize = 11.5.sp, color = Tokens.textSub)
            Spacer(Modifier.height(5.dp))
            // The 16-character limit is checked on the raw input before non-digits are removed. An
            // edit longer than 16 characters is dropped and the previous value stays, while
            // pasting "138-0013-8000" (13 characters) stores "13800138000". The "+86 " prefix is
            // only displayed and never becomes part of phone.
            TextField(value = phone, onValueChange = { if (it.length <= 16) phone = it.filter { c -> c.isDigit() } },
                placeholder = { Text("请输入手机号", fontSize = 14.sp, color = Tokens.textHint) },
                prefix = { Text("+86 ", fontSize = 14.sp, color = Tokens.textMain) },
                singleLine = true, shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                colors = TextFieldDefaults.colors(focusedTextColor = Tokens.textMain, unfocusedTextColor = Tokens.textMain,
                    focusedContainerColor = Color(0xFFF4F6FA), unfocusedContainerColor = Color(0xFFF4F6FA), cursorColor = Tokens.primary,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
            Spacer(Modifier.height(12.dp))

            if (tab == 0) {
                Text("验证码", fontSize = 11.5.sp, color = Tokens.textSub)
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This follows the phone field's pattern with a cap of 6: the raw length is
                    // checked first, then only digits are kept.
                    TextField(value = code, onValueChange = { if (it.length <= 6) code = it.filter { c -> c.isDigit() } },
                        placeholder = { Text("请输入验证码", fontSize = 14.sp, color = Tokens.textHint) },
                        singleLine = true, shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = TextFieldDefaults.colors(focusedTextColor = Tokens.textMain, unfocusedTextColor = Tokens.textMain,
                            focusedContainerColor = Color(0xFFF4F6FA), unfocusedContainerColor = Color(0xFFF4F6FA), cursorColor = Tokens.primary,
                            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                    Spacer(Modifier.width(8.dp))
                    // Nothing is sent over the network here; the handler only writes one of two
                    // messages into err. It uses the same 6-character minimum as loginAction, so
                    // "12345" shows the enter-phone prompt.
                    Box(Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFFEAF3FF)).clickable {
                        if (phone.length < 6) err = "请先输入手机号" else err = "该号码可直接点「登录」；如需验证码请联系管理员开通短信通道"
                    }.padding(horizontal = 11.dp, vertical = 9.dp)) {
                        Text("发送验证码", fontSize = 11.5.sp, color = Tokens.primary, fontWeight = FontWeight.Medium)
                    }
                }
            } else {
                Text("密码", fontSize = 11.5.sp, color = Tokens.textSub)
                Spacer(Modifier.height(5.dp))
                // The password is stored unfiltered and without a length cap;
                // PasswordVisualTransformation only masks it on screen.
                TextField(value = pwd, onValueChange = { pwd = it },
                    placeholder = { Text("请输入密码", fontSize = 14.sp, color = Tokens.textHint) },
                    singleLine = true, shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    colors = TextFieldDefaults.colors(focusedTextColor = Tokens.textMain, unfocusedTextColor = Tokens.textMain,
                        focusedContainerColor = Color(0xFFF4F6FA), unfocusedContainerColor = Color(0xFFF4F6FA), cursorColor = Tokens.primary,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
            }
            // The error line appears only when err has non-whitespace content, so clearing err to
            // "" in loginAction or on a tab switch removes it.
            if (err.isNotBlank()) { Spacer(Modifier.height(10.dp)); Text(err, color = Tokens.accent, fontSize = 11.5.sp, lineHeight = 16.sp) }

            Spacer(Modifier.height(14.dp))
            // 我已阅读并同意《用户协议》与《隐私政策》
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(15.dp).clip(RoundedCornerShape(4.dp))
                    .background(if (agreed) Tokens.primary else Color.Transparent)
                    .clickable { agreed = !agreed }, contentAlignment = Alignment.Center) {
                    if (agreed) Text("✓", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(7.dp))
                Text("我已阅读并同意《用户协议》与《隐私政策》", fontSize = 10.5.sp, color = Tokens.textSub)
            }
            Spacer(Modifier.height(16.dp))
            Box(Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(23.dp))
                .background(Brush.horizontalGradient(listOf(Color(0xFF2E7BF6), Color(0xFF39B7FF))))
                .clickable(enabled = !busy) { doLogin() }, contentAlignment = Alignment.Center) {
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("登 录", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(11.dp))
            Text("未注册的手机号将自动创建账号", fontSize = 10.sp, color = Color(0xFF9AA4B2), modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center)
        }
        // The weighted spacer takes the leftover height, pushing the browse link to the bottom of
        // the screen.
        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth().padding(bottom = 20.dp), horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            // This leaves through onBack, the same path as the close button, so no result is set.
            Text("随便逛逛", fontSize = 12.5.sp, color = Tokens.textSub,
                modifier = Modifier.clickable { onBack() }.padding(horizontal = 14.dp, vertical = 6.dp))
        }
    }
}

/**
 * 登录动作：先校验手机号长度与协议勾选（不通过则只写 err，不发请求），再按 tab 走密码或验证码登录。
 * 返回发起的 Job，校验不通过时为 null。
 */
internal fun loginAction(
    scope: CoroutineScope,
    phoneState: MutableState<String>,
    err: MutableState<String>,
    agreedState: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    onSuccess: () -> Unit,
    tab: MutableIntState,
    pwdState: MutableState<String>,
): Any? {
    val phone = phoneState.value
    // Phone lengths of 6 to 16 characters are accepted: "13800138000" (11) passes, while "12345"
    // (5) stops here. On either failure no request is made and busy is left unchanged, so the
    // button stays enabled.
    if (phone.length < 6 || phone.length > 16) { err.value = "请输入正确的手机号"; return null }
    if (!agreedState.value) { err.value = "请先阅读并同意用户协议与隐私政策"; return null }
    // busy is raised before the launch, so the button disables and shows the spinner on the next
    // recomposition. err is cleared so a stale message from an earlier attempt disappears while
    // waiting.
    busy.value = true; err.value = ""
    // The Job is returned as Any?, so a caller can only tell whether a request was started
    // (non-null) or validation failed (null). If scope comes from rememberCoroutineScope, leaving
    // composition cancels the coroutine, and then neither onSuccess nor the err update runs.
    return scope.launch {
        // 验证码登录时以手机号为凭证（password 传空），验证码不参与请求
        val r = if (tab.intValue == 1) Api.login(phone, pwdState.value) else Api.login(phone, "")
        // busy is cleared before the result is inspected, so the button re-enables on both success
        // and failure.
        busy.value = false
        // A non-null first element counts as success; otherwise the second element becomes the
        // message shown under the form. onSuccess runs inside the coroutine, and in LoginActivity
        // it sets RESULT_OK and finishes.
        if (r.first != null) onSuccess() else err.value = r.second
    }
}

/*
 * Shows a web page inside the app beneath a back-and-title bar, reusing the app's HTTP cookies so
 * the page shares the login session. The activity reads the path and title extras and copies each
 * cookie from Net.cookieJar into the WebView CookieManager. It then sets Compose content with
 * WebPageScreen, which builds a WebView that loads AppEnv.baseUrl() plus the path. Cookies are
 * injected before setContent, so they are in place before the WebView is created and makes its
 * first request.
 */
package com.torrino.live.ui

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.torrino.live.core.AppEnv
import com.torrino.live.core.Net

/**
 * 通用网页容器
 *
 * 登录态通过 WebView CookieManager 注入实现自动同步
 */
class WebPageActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "path" extra falls back to "/", which loads the site root. A missing title
        // leaves the bar's text empty.
        val pagePath = intent.getStringExtra("path") ?: "/"
        val title = intent.getStringExtra("title") ?: ""

        try { WebView.setWebContentsDebuggingEnabled(false) } catch (_: Exception) {}

        injectCookies()

        setContent {
            U8Theme {
                WebPageScreen(
                    path = pagePath,
                    title = title,
                    onBack = { finish() },
                )
            }
        }
    }

    /**
     * 将 App 内的 Cookie 注入到 WebView 的 CookieManager。
     */
    private fun injectCookies() {
        try {
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            // Cookies are scoped to the https root of AppEnv.currentDomain.
            val domain = "https://${AppEnv.currentDomain}/"
            val cookieStr = Net.cookieJar.cookieHeader()
            // An empty jar returns before any cookie is set or flushed. Any exception in this
            // block is swallowed, so the page still opens, just without the session.
            if (cookieStr.isBlank()) return
            // Cookie 格式: "session=xxx; token=yyy"
            // 逐条设置到 WebView CookieManager
            for (part in cookieStr.split("; ")) {
                // A header such as "a=1; b=2" yields two setCookie calls, "a=1" and "b=2". A
                // fragment with no "=" is skipped.
                if (part.isNotBlank() && part.contains("=")) {
                    cm.setCookie(domain, part)
                }
            }
            // Writes the in-memory cookies to persistent storage.
            cm.flush()
        } catch (_: Exception) {}
    }
}

/** 标题栏（返回 + 标题）+ WebView，加载 AppEnv.baseUrl() + path；会话靠 injectCookies 写入的 Cookie。 */
@Composable
private fun WebPageScreen(path: String, title: String, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "back") }
            Text(title, color = Tokens.textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Tokens.divider))
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    // A plain WebViewClient keeps link navigation inside this WebView instead of
                    // handing it to an external browser.
                    webViewClient = WebViewClient()
                    // The factory runs only when the view is first created, so a later change to
                    // path does not reload the page.
                    loadUrl(AppEnv.baseUrl() + path)
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
    }
}

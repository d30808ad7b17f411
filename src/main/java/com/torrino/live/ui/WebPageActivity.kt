package com.torrino.live.ui

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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

        val pagePath = intent.getStringExtra("path") ?: "/"
        val title = intent.getStringExtra("title") ?: ""

        try { WebView.setWebContentsDebuggingEnabled(false) } catch (_: Exception) {}

        // Runs before setContent so the cookies are already set before the page content is
        // composed.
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
            val domain = "https://${AppEnv.currentDomain}/"
            val cookieStr = Net.cookieJar.cookieHeader()
            // With no app cookies this returns before flush and leaves any cookies WebView already
            // holds.
            if (cookieStr.isBlank()) return
            // Cookie 格式: "session=xxx; token=yyy"
            // 逐条设置到 WebView CookieManager
            for (part in cookieStr.split("; ")) {
                // Skips empty or nameless pieces, such as the empty tail after a trailing "; ".
                if (part.isNotBlank() && part.contains("=")) {
                    cm.setCookie(domain, part)
                }
            }
            // Writes the cookies set above to persistent storage right away.
            cm.flush()
        } catch (_: Exception) {}
    }
}

/*
 * Tests the 我的 tab, the login page and the in-app web page against the stub. Most tests open the
 * me tab through me(), tap an entry, and check the started intent, a message from the stub, or how
 * many requests the stub recorded. LoginActivity is launched separately and watched until it
 * finishes with RESULT_OK. Two private formatters are reached by reflection, and the web test
 * checks the URL the WebView loaded and that the session cookie is shared with it.
 */
package com.torrino.live

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.torrino.live.core.Api
import com.torrino.live.ui.LoginActivity
import com.torrino.live.ui.MainActivity
import com.torrino.live.ui.WebPageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MeLoginWebTest : AppTest() {
    /**
     * Captures the MainActivity instance so a login result can be delivered to it later.
     */
    private fun me(): Activity {
        lateinit var activity: Activity
        launch(MainActivity::class.java).onActivity { activity = it }
        compose.onNodeWithText("我的").performClick()
        waitFor("成长等级")
        return activity
    }

    /** Waits until the page ends itself, and checks it ended with RESULT_OK. */
    private fun finishedOk(page: ActivityScenario<LoginActivity>) {
        var done = false
        // until idles the main looper between checks, so the page's own finish can run and set
        // isFinishing.
        until { page.onActivity { done = it.isFinishing }; done }
        page.onActivity { assertEquals(Activity.RESULT_OK, shadowOf(it).resultCode) }
    }

    /**
     * Scrolls first, because entries of the me screen can lie below the 360x640dp window.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun aLoginWithTheStubShowsTheUserOnTheMeTab() {
        val main = me()
        assertTrue(shows("游客"))
        tap("立即登录")
        // The guest's tap only records the intent, so the login page is launched separately below.
        val intent = started()!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)

        val login = launch(LoginActivity::class.java)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("13912345678")
        compose.onNodeWithText("登 录").performClick()
        finishedOk(login)
        // MeScreen reloads when the login page reports back
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        waitFor("用户5678")
        waitFor("ID：${stub.uidOf("13912345678")}")
        // Waits for a node whose whole text is "100", a value the stub returns for the logged-in
        // user.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("100").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aBadPhoneOrAnUntickedAgreementIsRefusedWithoutARequest() {
        launch(LoginActivity::class.java)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("12345")
        compose.onNodeWithText("登 录").performClick()
        // The first refusal is about the phone.
        waitFor("请输入正确的手机号")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("678")
        compose.onNodeWithText("✓").performClick()
        // After ✓ is tapped, the refusal is about the agreement, and neither attempt posts to
        // login.php.
        compose.onNodeWithText("登 录").performClick()
        waitFor("请先阅读并同意用户协议与隐私政策")
        assertEquals(0, requested("POST /api/app/login.php"))
    }

    @Test fun thePasswordTabLogsInWithThePassword() {
        val login = launch(LoginActivity::class.java)
        compose.onNodeWithText("密码登录").performClick()
        // The password tab has two fields: index 0 is the phone and index 1 is the password.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("13912345678")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("pw1")
        compose.onNodeWithText("登 录").performClick()
        finishedOk(login)
        // After logging in with pw1, a different password for the same phone must be refused with
        // the stub's message.
        assertEquals(null to "密码错误", kotlinx.coroutines.runBlocking { Api.login("13912345678", "pw2") })
    }

    @Test fun signInWorksOnceAndTheSecondTryShowsTheStubsMessage() {
        login()
        me()
        tap("去签到")
        waitFor("签到成功")
        // Taps the success label to dismiss it before trying again.
        tap("签到成功")
        tap("去签到")
        waitFor("今天已签到，明天再来")
        // Both attempts reach the server; only the second gets the already-signed message.
        assertEquals(2, requested("POST /api/signin"))
    }

    @Test fun checkUpdateReportsTheStubsNewerVersion() {
        me()
        tap("检查更新")
        waitFor("发现新版本 v1.1.0，请到下载页更新")
    }

    @Test fun aGuestIsSentToLoginFromEveryEntry() {
        me()
        val entries = listOf("立即登录", "我的私信", "我的关注", "观看历史", "我的礼物", "去签到", "主播中心", "我的预约", "我的收藏")
        for (e in entries) {
            tap(e)
            // Each entry is named in the failure message, and started() is read after every tap.
            assertEquals(e, LoginActivity::class.java.name, started()?.component?.className)
        }
        // The settings entry has no text and is found by its content description.
        compose.onNode(hasContentDescription("setting")).performScrollTo().performClick()
        assertEquals(LoginActivity::class.java.name, started()?.component?.className)
        assertEquals(0, requested("POST /api/signin"))
    }

    @Test fun coinsAreShownWholeWithCentsOrInTenThousands() {
        // Kotlin places the top-level functions of MeScreen.kt in class MeScreenKt, so the private
        // fmtCoins is reached by reflection with a null receiver.
        val fmtCoins = Class.forName("com.torrino.live.ui.MeScreenKt").getDeclaredMethod("fmtCoins", Double::class.java)
            .apply { isAccessible = true }
        assertEquals("500", fmtCoins.invoke(null, 500.0))
        assertEquals("12.50", fmtCoins.invoke(null, 12.5))
        // 12345 is shown in units of ten thousand with one decimal, giving "1.2万"; smaller whole
        // values stay bare ("500"), and fractions keep two decimals ("12.50").
        assertEquals("1.2万", fmtCoins.invoke(null, 12345.0))
    }

    @Test fun aWebPageLoadsTheBaseUrlAndPathWithTheSessionCookie() {
        login()
        me()
        tap("我的关注")
        val intent = started()!!
        assertEquals(WebPageActivity::class.java.name, intent.component!!.className)
        assertEquals("/m_follows", intent.getStringExtra("path"))

        launch(WebPageActivity::class.java) { putExtras(intent) }.onActivity { page ->
            fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            val web = find(page.window.decorView)!!
            // The page loads https plus the stub's domain plus the path extra.
            assertEquals("https://${stub.domain}/m_follows", shadowOf(web).lastLoadedUrl)
        }
        assertTrue(shows("我的关注"))
        // The app's session cookie must also be set in the WebView's CookieManager for the stub's
        // host.
        val cookie = CookieManager.getInstance().getCookie("https://${stub.domain}/")
        assertTrue(cookie, cookie.contains("PHPSESSID="))
    }
}

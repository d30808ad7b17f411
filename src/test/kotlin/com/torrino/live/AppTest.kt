package com.torrino.live

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.torrino.live.core.Api
import com.torrino.live.core.AppEnv
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubBackend

/** Runs the app under Robolectric against a fresh stub backend, the domain setting pointed at it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
abstract class AppTest {
    // effects run on the main thread, as they do in the app
    // Effects resume on the main thread, as in the app (a Toast after a request needs it); delays
    // stay on real time rather than on the main looper's clock, which the compose test rule drives.
    @get:Rule val compose = createEmptyComposeRule(effectContext = object : CoroutineDispatcher() {
        private val main = Handler(Looper.getMainLooper())
        override fun dispatch(context: CoroutineContext, block: Runnable) { main.post(block) }
    })
    lateinit var stub: StubBackend

    protected open fun backend() = StubBackend()

    @Before fun startBackend() {
        stub = backend()
        AppEnv.setDomain(stub.start())
    }

    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After fun stopBackend() {
        scenarios.forEach { it.close() }
        // lets the closed screens finish their clean-up, such as closing the chat WebSocket
        shadowOf(Looper.getMainLooper()).idle()
        stub.stop()
    }

    fun <A : Activity> launch(cls: Class<A>, extras: Intent.() -> Unit = {}): ActivityScenario<A> =
        ActivityScenario.launch<A>(Intent(RuntimeEnvironment.getApplication(), cls).apply(extras)).also { scenarios += it }

    /** Waits until some node shows this text (a substring). */
    fun waitFor(text: String, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for a condition outside the UI, letting the main thread run meanwhile. */
    fun until(timeout: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun login(phone: String = "13912345678", password: String = "") = runBlocking { Api.login(phone, password) }

    /** The activity the app asked to start last, or null. */
    fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun requested(request: String) = synchronized(stub) { stub.requests.count { it == request } }

    /** A second user of the stub on its own HTTP client: the other side of a conversation. */
    inner class OtherUser(phone: String) {
        private val http = OkHttpClient()
        private val cookie: String
        val uid: Int

        init {
            val body = JSONObject().put("phone", phone).put("type", "pwd").put("password", "").toString()
            http.newCall(Request.Builder().url("https://${stub.domain}/api/app/login.php")
                .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use {
                cookie = it.header("Set-Cookie")!!.substringBefore(";")
                uid = JSONObject(it.body!!.string()).getJSONObject("data").getInt("uid")
            }
        }

        fun post(path: String, vararg form: Pair<String, String>): String =
            post(path, FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build())

        fun post(path: String, body: RequestBody): String = http.newCall(Request.Builder()
            .url("https://${stub.domain}$path").header("Cookie", cookie).post(body).build())
            .execute().use { it.body!!.string() }
    }
}

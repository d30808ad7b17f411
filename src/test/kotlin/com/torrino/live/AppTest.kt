package com.torrino.live

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.torrino.live.core.Api
import com.torrino.live.core.AppEnv
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubBackend

/** Runs the app under Robolectric against a fresh stub backend, the domain setting pointed at it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var stub: StubBackend

    protected open fun backend() = StubBackend()

    @Before fun startBackend() {
        stub = backend()
        AppEnv.setDomain(stub.start())
    }

    @After fun stopBackend() = stub.stop()

    fun <A : Activity> launch(cls: Class<A>, extras: Intent.() -> Unit = {}): ActivityScenario<A> =
        ActivityScenario.launch(Intent(RuntimeEnvironment.getApplication(), cls).apply(extras))

    /** Waits until some node shows this text (a substring). */
    fun waitFor(text: String, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun login(phone: String = "13912345678", password: String = "") = runBlocking { Api.login(phone, password) }

    /** The activity the app asked to start last, or null. */
    fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}

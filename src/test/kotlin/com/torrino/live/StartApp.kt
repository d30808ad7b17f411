/*
 * Renders the home screen once both sections appear and reports on it; it asserts nothing, so it
 * passes whenever both waits succeed.
 */
package com.torrino.live

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import com.torrino.live.ui.MainActivity
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (mvn test -Dtest=StartApp): brings up the stub backend, launches the
 * launcher activity, waits for the home tab to fill, writes target/screenshots/home.png and prints
 * the texts on screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun start() {
        val scenario = launch(MainActivity::class.java)
        waitFor("赛事预告")
        waitFor("LIVE")
        compose.waitForIdle()
        // Runs on the main thread. The idle wait above lets the decor view lay out, since a zero
        // width or height makes createBitmap throw.
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screenshots/home.png").apply { parentFile.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
        }
        val texts = mutableListOf<String>()
        // Walks depth first over the unmerged tree, listing a node's own texts before its
        // children's.
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("texts on screen: " + texts.joinToString(" | "))
    }
}

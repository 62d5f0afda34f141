package com.obvotec.mikrotikmanager

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stand-ins, launches MainActivity in Robolectric with the
 * server setting pointed at the backend stand-in, prints the first screen's texts and writes a
 * screenshot to target/start.png. `-Dstart.signedIn=true` starts with a signed-in user and a router.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val signedIn = System.getProperty("start.signedIn") == "true"
    private val harness = AppHarness(signedIn = signedIn, withRouter = signedIn)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        println("Backend stand-in: ${harness.backend.url}")
        if (!harness.router.https && harness.router.port != 0) println("Router stand-in: ${harness.router.url}")
        println("First screen:")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("  $it") }
        val file = File("target/start.png")
        compose.activity.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${file.absolutePath}")
    }
}

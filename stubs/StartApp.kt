/*
 * The host of the README's start command (Robolectric stands in for the phone): plugs in the
 * stand-in DAC with permission held (none with -Dnodac=true), starts MainActivity as the launcher
 * would, lets the screen settle, prints the texts on screen and writes a PNG of it.
 *   mvn -q test -Dtest=StartApp [-Dnodac=true]
 */
package com.calberex.yunji.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.calberex.yunji.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val dac = System.getProperty("nodac") != "true"
        if (dac) UsbHost.plug(UsbHost.device(), SimulatedDac(), permission = true, broadcast = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            val settled = if (dac) "已连接" else "进入演示"
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(settled)).fetchSemanticsNodes().isNotEmpty() }
            val root = compose.onAllNodes(isRoot()).fetchSemanticsNodes().first()
            texts(root).forEach(::println)
            val view = (root.root as ViewRootForTest).view.rootView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/yunji-start.png").absoluteFile
            png.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            println("screenshot: $png")
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}

package vip.newtools.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not one of the tests): the backend stand-in on loopback, then the app
 * from its launcher intent (or shared text with -Dshare=...); prints the screen reached and its texts.
 */
class AppLauncher : AppTest() {

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.ifBlank { v.hint?.let { "[$it]" } }?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun run() {
        println("backend stand-in at ${backend.baseUrl}")
        start(System.getProperty("share"))
        val screen = open(next())
        shadowOf(Looper.getMainLooper()).idle()
        println("screen: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
    }
}

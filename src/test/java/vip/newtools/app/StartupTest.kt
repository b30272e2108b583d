/*
 * Checks where a launcher or share-sheet start leads. Without a session it is login. With a valid
 * session it is main with the shared text. With a session replaced elsewhere it is login with the
 * reason. With an unreachable backend it is main in offline mode. With a forced update it is a
 * dialog that cannot be dismissed. Each test starts the app through AppTest.start and inspects the
 * next started intent, opening it only where the landing screen itself is checked.
 */
package vip.newtools.app

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vip.newtools.app.data.ApiClient
import vip.newtools.app.ui.LoginActivity
import vip.newtools.app.ui.MainActivity

class StartupTest : AppTest() {

    @Test
    fun withoutASessionTheAppOpensLogin() {
        start()
        assertTrue(next().opens(LoginActivity::class.java))
    }

    @Test
    fun aValidSessionOpensMainWithTheSharedText() {
        signIn()
        val share = "看看这个 https://v.example/share/video-7301/"
        start(share)
        val main = next()
        assertTrue(main.opens(MainActivity::class.java))
        // The shared text reaches MainActivity unchanged in EXTRA_TEXT.
        assertEquals(share, main.getStringExtra(Intent.EXTRA_TEXT))
        assertFalse(main.getBooleanExtra("offline", false))
    }

    @Test
    fun aSessionEndedElsewhereOpensLoginWithTheReasonOnce() {
        val email = signIn()
        // The backend now answers 401 with the other-device message on the start-up check.
        signInElsewhere(email)
        start()
        val intent = next()
        assertTrue(intent.opens(LoginActivity::class.java))
        // The local session is expected to be gone already, before the login screen opens.
        assertFalse(ApiClient.hasSession())
        val login = open(intent)
        assertTrue(login.text(R.id.tvError).contains("其他设备"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(intent.getStringExtra(LoginActivity.EXTRA_REASON),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun anUnreachableBackendOpensMainWithTheOfflineNotice() {
        signIn()
        // Port 9 on loopback is expected to refuse connections, so the start-up check fails to
        // reach any backend.
        System.setProperty("newtools.api.base", "http://127.0.0.1:9")
        start()
        val intent = next()
        assertTrue(intent.opens(MainActivity::class.java))
        assertTrue(intent.getBooleanExtra("offline", false))
        // MainActivity turns the offline extra into a visible tvNotice.
        assertTrue(open(intent).shown(R.id.tvNotice))
    }

    @Test
    fun aForcedUpdateStopsAtADialogThatCannotBeDismissed() {
        // The minimum 1.2.0 is above the app's 1.1.4, which makes the update forced.
        config.writeText(JSONObject().put("android_latest", "1.2.0").put("android_min", "1.2.0")
            .put("android_download_url", "/download/newtools-latest.apk").toString())
        val splash = start()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() != null }
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
        // No activity is started, so the start screen stays open behind the dialog.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(splash.isFinishing)
    }
}

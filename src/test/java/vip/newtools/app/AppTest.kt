package vip.newtools.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.BackendStub
import java.io.File
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vip.newtools.app.data.ApiClient

/** Runs the app against one backend stand-in on loopback, with a config copy that a test may rewrite. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        const val PASSWORD = "secret-123"
        val config: File = File.createTempFile("config", ".json").apply { deleteOnExit() }
        val backend: BackendStub by lazy { BackendStub(File("stubs/posts"), config) }
    }

    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshApp() {
        File("stubs/config.json").copyTo(config, overwrite = true)
        System.setProperty("newtools.api.base", backend.baseUrl)
        // ApiClient is set up once a process; each test is a new process start on new storage.
        ApiClient::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, null)
        ApiClient.init(app)
    }

    /** Runs the main looper until cond holds. */
    protected fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** A new account, signed in through ApiClient. */
    protected fun signIn(): String {
        val email = "u-${UUID.randomUUID()}@example.com"
        assertNull(ApiClient.register(email, PASSWORD, null))
        assertNull(ApiClient.login(email, PASSWORD))
        return email
    }

    /** The same account signs in on another device, which ends this one's session. */
    protected fun signInElsewhere(email: String) {
        val body = JSONObject().put("email", email).put("password", PASSWORD).toString().toRequestBody()
        OkHttpClient().newCall(Request.Builder().url("${backend.baseUrl}/api/user/login").post(body).build())
            .execute().close()
    }

    /** Starts the app as the launcher does, or as the share sheet does with text. */
    protected fun start(share: String? = null): Activity {
        val intent = if (share == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share).setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        return open(intent.setClassName(target.packageName, target.name))
    }

    /** Creates, starts and resumes the activity that the intent names. */
    protected fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()

    /** The next activity that the app starts. */
    protected fun next(): Intent {
        var started: Intent? = null
        waitFor("an activity to start") { started = shadowOf(app).nextStartedActivity; started != null }
        return started!!
    }

    protected fun Intent.opens(activity: Class<*>) = component?.className == activity.name

    protected fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    protected fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    protected fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
}

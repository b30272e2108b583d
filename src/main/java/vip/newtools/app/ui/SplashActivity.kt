/*
 * Startup screen that initializes ApiClient and fetches remote config while checking the session.
 * A forced update stops it here. Otherwise it forwards to the main or login screen, passing along
 * any text shared into the app.
 */
package vip.newtools.app.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import vip.newtools.app.data.ApiClient

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiClient.init(this)
        lifecycleScope.launch {
            val incoming = if (intent?.action == Intent.ACTION_SEND)
                intent.getStringExtra(Intent.EXTRA_TEXT) else null
            // 与登录校验并发拉取配置。
            val cfgJob = async(Dispatchers.IO) { ApiClient.appConfig() }
            // 有会话才校验登录，6s 超时按离线处理。
            val me = if (ApiClient.hasSession()) {
                val meJob = async(Dispatchers.IO) { ApiClient.me() }
                // A check that runs past 6 s counts as Offline, so a slow network still reaches
                // the main screen rather than login.
                withTimeoutOrNull(6000) { meJob.await() } ?: ApiClient.MeResult.Offline
            } else null
            // 配置拉取最多等 4s。
            val cfg = withTimeoutOrNull(4000) { cfgJob.await() }
            if (UpdateChecker.evaluate(cfg) == UpdateChecker.Need.FORCE) {
                // 强制更新：不进登录/主页。
                UpdateChecker.prompt(this@SplashActivity, cfg)
                return@launch
            }
            // Only a missing session (me = null) or a result that is neither Ok nor Offline, such
            // as LoggedOut, leads to login.
            val to = if (me is ApiClient.MeResult.Ok || me is ApiClient.MeResult.Offline)
                MainActivity::class.java else LoginActivity::class.java
            val i = Intent(this@SplashActivity, to)
            if (me is ApiClient.MeResult.LoggedOut) i.putExtra(LoginActivity.EXTRA_REASON, me.reason)
            if (me is ApiClient.MeResult.Offline) i.putExtra("offline", true)
            // Shared text is copied onto the new intent, so the next screen receives it as its own
            // send action.
            if (!incoming.isNullOrBlank()) {
                i.action = Intent.ACTION_SEND
                i.type = "text/plain"
                i.putExtra(Intent.EXTRA_TEXT, incoming)
            }
            startActivity(i)
            // Finishing removes the splash, so Back does not return to it.
            finish()
        }
    }
}

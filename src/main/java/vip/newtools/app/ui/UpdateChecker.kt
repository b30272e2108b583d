package vip.newtools.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import org.json.JSONObject

import vip.newtools.app.BuildConfig
import vip.newtools.app.data.ApiClient

/**
 * Client-side update check.
 *
 * Version config comes from the server config:
 *  - android_latest   newest published version (optional update threshold)
 *  - android_min      minimum supported version; anything below it is force-updated
 *  - android_download_url  download link; when blank no update is offered
 *
 * evaluate() returns NONE/OPTIONAL/FORCE; prompt() renders the dialog. Policy against the current version:
 *  - version < android_min                                   FORCE (not cancelable, "exit" closes the activity)
 *  - version < android_latest                                OPTIONAL, or FORCE when force_update is set
 *  - otherwise                                               NONE (no interruption)
 */
object UpdateChecker {

    private const val VERSION = BuildConfig.VERSION_NAME

    enum class Need { NONE, OPTIONAL, FORCE }

    /**
     * Each dot-separated segment keeps only its leading digits, and a segment without any becomes
     * 0: "1.2.3-beta" gives [1, 2, 3] and "1.x" gives [1, 0].
     */
    private fun parts(v: String): List<Int> = v.trim().split('.')
        .map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    /**
     * True only when a is strictly lower. The shorter list is padded with 0, so "1.2" and "1.2.0"
     * compare equal.
     */
    fun older(a: String, b: String): Boolean {
        val x = parts(a); val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val xi = x.getOrElse(i) { 0 }; val yi = y.getOrElse(i) { 0 }
            if (xi != yi) return xi < yi
        }
        return false
    }

    fun evaluate(cfg: JSONObject?): Need {
        if (cfg == null) return Need.NONE
        // A blank latest falls back to the running version, so it never triggers OPTIONAL. A blank
        // min of "0" never forces.
        val latest = cfg.optString("android_latest").ifBlank { VERSION }
        val min = cfg.optString("android_min").ifBlank { "0" }
        val dl = cfg.optString("android_download_url")
        // Without a download link nothing is offered, even below android_min.
        if (dl.isBlank()) return Need.NONE
        return when {
            older(VERSION, min) -> Need.FORCE
            older(VERSION, latest) ->
                if (cfg.optBoolean("force_update", false)) Need.FORCE else Need.OPTIONAL
            else -> Need.NONE
        }
    }

    /** Run the update check: FORCE blocks (not cancelable, "exit" closes the activity); OPTIONAL offers "later",
     *  which skips this version.
     *  onSkip: called when the user taps "later".
     *  Returns true when a forced update dialog was shown. */
    fun prompt(activity: Activity, cfg: JSONObject?, onSkip: (() -> Unit)? = null): Boolean {
        val need = evaluate(cfg)
        if (need == Need.NONE || cfg == null) return false
        // Attaching a dialog to a finishing activity can fail.
        if (activity.isFinishing) return false
        val latest = cfg.optString("android_latest")
        val url = ApiClient.absolute(cfg.optString("android_download_url"))
        val prefs = activity.getSharedPreferences("app", Activity.MODE_PRIVATE)
        // The skip only silences OPTIONAL. A FORCE prompt always shows.
        if (need == Need.OPTIONAL && prefs.getString("skip_version", "") == latest) return false

        val builder = AlertDialog.Builder(activity)
            .setTitle(if (need == Need.FORCE) "需要更新到新版本" else "发现新版本 v$latest")
            .setMessage(
                if (need == Need.FORCE)
                    "当前版本 v$VERSION 已停止使用，请下载安装 v$latest 后继续。\n\n安装新版会直接覆盖旧版，登录信息不会丢失。"
                else
                    "当前版本 v$VERSION，新版本 v$latest 已发布，建议更新。"
            )
            .setPositiveButton("立即更新") { _, _ ->
                open(activity, url)
                if (need == Need.FORCE) activity.finish()
            }
        if (need == Need.FORCE) {
            // Back and outside taps cannot dismiss a forced prompt.
            builder.setCancelable(false)
            builder.setNegativeButton("退出") { _, _ -> activity.finish() }
        } else {
            builder.setNegativeButton("稍后") { _, _ ->
                prefs.edit().putString("skip_version", latest).apply()
                onSkip?.invoke()
            }
        }
        builder.show()
        return need == Need.FORCE
    }

    private fun open(activity: Activity, url: String) {
        try {
            // If no app handles the link, the toast shows the URL instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(activity, "请用浏览器打开 $url 下载新版", Toast.LENGTH_LONG).show()
        }
    }
}

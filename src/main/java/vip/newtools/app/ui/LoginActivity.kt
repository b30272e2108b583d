/*
 * Runs the sign-in and sign-up screen: it reads the email and password, sends them to ApiClient in
 * a coroutine, and on success opens MainActivity as the root of a new task. One layout serves both
 * modes, and renderMode switches its texts and the nickname field. Text shared into this screen is
 * kept and forwarded to MainActivity after sign-in. An exit reason passed in the intent is shown
 * as an inline error and, on first creation only, as a dialog.
 */
package vip.newtools.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.newtools.app.data.ApiClient
import vip.newtools.app.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {

    companion object {
        /** 携带退出原因跳转登录页的 intent key。 */
        const val EXTRA_REASON = "reason"
    }

    private lateinit var b: ActivityLoginBinding
    /**
     * Read by renderMode and by submit's request block; setLoading disables the toggle, so it
     * cannot change while a request runs.
     */
    private var isRegisterMode = false
    /**
     * Kept for the whole screen lifetime and forwarded only after a successful sign-in.
     */
    private var pendingShare: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any ApiClient request this screen makes.
        ApiClient.init(this)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        renderMode()

        // 接住分享过来的链接，登录成功后再送回首页解析
        pendingShare = intent?.getStringExtra(Intent.EXTRA_TEXT)
        if (!pendingShare.isNullOrBlank()) b.tvShareHint.visibility = View.VISIBLE

        // 带有退出原因时提示，仅首次创建时弹窗，
        // 重建时 savedInstanceState 非空则不重复弹
        val reason = intent?.getStringExtra(EXTRA_REASON)?.takeIf { it.isNotBlank() }
        if (reason != null) {
            // The inline error is set on every creation, including recreation, unlike the dialog
            // below.
            showError(reason)
            if (savedInstanceState == null) {
                AlertDialog.Builder(this)
                    .setTitle("已退出登录")
                    .setMessage(reason)
                    .setPositiveButton("知道了", null)
                    .show()
            }
        }

        // 带入上次记住的邮箱
        val prefs = getSharedPreferences("app", MODE_PRIVATE)
        // Falls back to an empty field when no email has been saved yet.
        b.etEmail.setText(prefs.getString("last_email", ""))

        b.btnSubmit.setOnClickListener { submit() }
        b.tvSwitchMode.setOnClickListener { toggleMode() }
    }

    private fun toggleMode() {
        isRegisterMode = !isRegisterMode
        renderMode()
    }

    /**
     * Also hides any shown error, so switching modes clears a stale message.
     */
    private fun renderMode() {
        if (isRegisterMode) {
            b.tvTitle.text = "免费注册"
            b.tvSubtitle.text = "仅需邮箱 + 密码即可开始使用"
            b.btnSubmit.text = "注册"
            b.tvSwitchMode.text = "已有账号？返回登录"
            b.tilNickname.visibility = View.VISIBLE
        } else {
            b.tvTitle.text = "欢迎回来"
            b.tvSubtitle.text = "登录后即可解析并下载无水印视频/图片"
            b.btnSubmit.text = "登录"
            b.tvSwitchMode.text = "还没有账号？免费注册"
            b.tilNickname.visibility = View.GONE
        }
        b.tvError.visibility = View.GONE
    }

    /** 归一化邮箱：NFKC 规范化 + 去首尾空白 + 统一小写。 */
    private fun normalizeEmail(raw: String): String =
        Normalizer.normalize(raw, Normalizer.Form.NFKC).trim().lowercase(Locale.ROOT)

    private fun submit() {
        val email = normalizeEmail(b.etEmail.text?.toString() ?: "")
        // The nickname may be empty or null; it is sent as is and only matters in register mode.
        val password = b.etPassword.text?.toString()?.trim() ?: ""
        val nickname = b.etNickname.text?.toString()?.trim()

        if (email.isEmpty() || password.isEmpty()) {
            showError("请输入邮箱和密码")
            return
        }

        setLoading(true)
        lifecycleScope.launch {
            // A null result means success, and any string is the message to show; an exception
            // becomes the network-failure message instead.
            val err = withContext(Dispatchers.IO) {
                try {
                    if (isRegisterMode) {
                        // 注册成功后随即登录；注册失败则返回注册的错误信息
                        // A null from register means it succeeded, so login runs next and its
                        // result becomes err. Otherwise the register error is returned and login
                        // is skipped.
                        ApiClient.register(email, password, nickname) ?: ApiClient.login(email, password)
                    } else {
                        ApiClient.login(email, password)
                    }
                } catch (ex: Exception) {
                    "网络连接失败，请检查网络后重试"
                }
            }
            // Runs before the error check, so the button is re-enabled on both the failure and
            // success paths.
            setLoading(false)

            if (err != null) {
                showError(err)
                return@launch
            }

            // 登录成功，记住邮箱
            getSharedPreferences("app", MODE_PRIVATE).edit().putString("last_email", email).apply()
            // Reached only on success; the email was saved above in its normalized form.
            Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()

            // 送回首页；若带着分享链接，继续交给首页解析
            val go = Intent(this@LoginActivity, MainActivity::class.java).apply {
                // 清空原任务栈，以首页作为新任务的根
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // Repackages the saved text as a text/plain ACTION_SEND, so MainActivity receives
                // it in the same form as a direct share.
                if (!pendingShare.isNullOrBlank()) {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, pendingShare)
                }
            }
            startActivity(go)
            // Finishes this screen so Back does not return to the login form.
            finish()
        }
    }

    private fun setLoading(loading: Boolean) {
        b.progress.visibility = if (loading) View.VISIBLE else View.GONE
        b.btnSubmit.isEnabled = !loading
        b.btnSubmit.alpha = if (loading) 0.6f else 1f
        b.tvSwitchMode.isEnabled = !loading
    }

    /**
     * The error stays visible until renderMode hides it or another message replaces it.
     */
    private fun showError(msg: String) {
        b.tvError.text = msg
        b.tvError.visibility = View.VISIBLE
    }
}

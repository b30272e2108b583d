/*
 * Main screen. A share link is typed, pasted or shared in, then parsed on the IO dispatcher
 * through ApiClient into a ParseResult. Its items are listed through ResultAdapter, and clicked or
 * checked rows start background download tasks. The parsed result and its share text sit in two
 * fields that save copies before it goes to the background. Background code reports back through
 * ui, toast, handleError, downloadWithRetry and adapter. ApiClient.init runs first in onCreate,
 * ahead of every ApiClient call made from here.
 */
package vip.newtools.app.ui

import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

import vip.newtools.app.BuildConfig
import vip.newtools.app.data.ApiClient
import vip.newtools.app.data.ApiException
import vip.newtools.app.data.AuthExpiredException
import vip.newtools.app.data.DownloadItem
import vip.newtools.app.data.MediaSaver
import vip.newtools.app.data.ParseResult
import vip.newtools.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * This is passed to MediaSaver.saveUrl as the album. MainTest expects saved files under
         * Movies/, Pictures/ or Music/ followed by this name.
         */
        internal const val ALBUM = "在线视频下载器"
    }

    private lateinit var b: ActivityMainBinding
    /**
     * Set once in onCreate. SaveZipProgress and downloadWithRetry reach it from background
     * threads, so they wrap their calls in ui.
     */
    internal lateinit var adapter: ResultAdapter
        private set

    /** 同时进行的下载最多两个。 */
    internal val downloadGate = Semaphore(2)

    /** 当前结果对应的分享文案与解析结果，下载时交给后台。 */
    private var share = ""
    /**
     * Null until the first successful parse. Rows exist only after show has set it, so the null
     * check in save does not stop row clicks.
     */
    private var result: ParseResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiClient.init(this)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        // The adapter calls save with the row's item whenever that row's download button is
        // clicked.
        adapter = ResultAdapter(b.listResults, lifecycleScope, ::save)

        b.tvVersion.text = "v${BuildConfig.VERSION_NAME}"
        // The offline extra comes from whoever started this activity. StartupTest expects it when
        // the backend cannot be reached.
        if (intent.getBooleanExtra("offline", false)) {
            b.tvNotice.text = "网络不可用，当前为离线状态，联网后再解析"
            b.tvNotice.visibility = View.VISIBLE
        }
        b.btnPaste.setOnClickListener { paste() }
        b.btnParse.setOnClickListener { parse() }
        b.btnSaveAll.setOnClickListener { saveSelected() }
        b.btnLogout.setOnClickListener { logout() }

        // 上报心跳并检查可选更新；「稍后」会跳过该版本。
        lifecycleScope.launch {
            // The heartbeat goes first and its result is dropped. Only the appConfig result
            // reaches UpdateChecker.prompt, back on the main thread.
            val cfg = withContext(Dispatchers.IO) {
                ApiClient.heartbeat("${Build.MANUFACTURER} ${Build.MODEL}")
                ApiClient.appConfig()
            }
            UpdateChecker.prompt(this@MainActivity, cfg)
        }

        // 分享进来的文字直接填入并解析
        val shared = if (intent.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT) else null
        // Only ACTION_SEND with non-blank text fills the field, and parse then runs as if the
        // button had been pressed.
        if (!shared.isNullOrBlank()) {
            b.etLink.setText(shared)
            parse()
        }
    }

    /**
     * Background code, such as the progress in downloadWithRetry and SaveZipProgress, posts its
     * view changes through this.
     */
    fun ui(block: () -> Unit) = runOnUiThread(block)

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** 会话失效回登录页并带上原因；接口错误显示其原因；其他错误显示 fallback。 */
    fun handleError(e: Throwable, fallback: String) {
        // toLogin finishes this activity, so an expired session always leaves this screen and
        // carries its message as the reason.
        when (e) {
            is AuthExpiredException -> toLogin(e.message)
            is ApiException -> showError(e.message ?: fallback)
            else -> showError(fallback)
        }
    }

    /**
     * 取下载地址并存入相册，行上显示百分比；链接失效（ApiException）时换一个新链接再试一次。
     * 返回保存位置的说明。须在后台线程调用。
     */
    fun downloadWithRetry(share: String, item: DownloadItem): String {
        // The same progress wiring serves both attempts. The percentage uses integer division:
        // done 512 of total 2048 gives 512*100/2048 = 25%. A total of 0 or less posts nothing, so
        // the button keeps its earlier text.
        val save = { url: String ->
            MediaSaver.saveUrl(applicationContext, url, item.fileName, ALBUM) { done, total ->
                if (total > 0) ui { adapter.setState(item.asset, "${done * 100 / total}%", true) }
            }
        }
        // This first URL is fetched outside the try, so a failure here does not lead to a retry.
        // Only an ApiException while saving from it leads to a second downloadUrl call.
        val url = ApiClient.downloadUrl(share, item.asset)
        return try {
            save(url)
        } catch (e: ApiException) {
            // There is only one retry: an ApiException from this attempt propagates to the caller,
            // as does any other exception type from the first attempt.
            save(ApiClient.downloadUrl(share, item.asset))
        }
    }

    private fun paste() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        // Only the first clip item is read, and coerceToText turns non-text items into text where
        // it can.
        val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).coerceToText(this)?.toString() else null
        if (text.isNullOrBlank()) {
            b.tvClipHint.visibility = View.VISIBLE
        } else {
            b.tvClipHint.visibility = View.GONE
            b.etLink.setText(text.trim())
        }
    }

    private fun parse() {
        // Null or whitespace-only input becomes empty and is rejected before any request.
        val text = b.etLink.text?.toString()?.trim().orEmpty()
        // The previous error is hidden first, so only the message from this attempt can show.
        b.tvError.visibility = View.GONE
        if (text.isEmpty()) {
            showError("请先粘贴分享链接")
            return
        }
        // The parse button stays disabled until the request ends, so a second tap cannot start an
        // overlapping parse.
        setLoading(true)
        lifecycleScope.launch {
            // runCatching keeps both network failures and ParseResult.from failures as a Result,
            // which is then handled on the main thread.
            val parsed = withContext(Dispatchers.IO) { runCatching { ParseResult.from(ApiClient.parse(text)) } }
            // Loading ends before either branch, so the button comes back on success and on
            // failure alike.
            setLoading(false)
            parsed.onSuccess { show(text, it) }
                .onFailure { handleError(it, "解析失败，请检查链接后重试") }
        }
    }

    private fun show(text: String, r: ParseResult) {
        // Both fields are replaced along with the rows, so a later save pairs each item with the
        // text that produced it.
        share = text
        result = r
        b.tvMetaTitle.text = r.title.ifBlank { "（无标题）" }
        b.tvMetaAuthor.text = "作者：${r.author.ifBlank { "未知" }}"
        // Any type other than image is shown as video.
        b.tvMetaType.text = if (r.type == "image") "图集 · ${r.imageCount} 张" else "视频"
        b.tvSelectHint.visibility = View.GONE
        adapter.submit(r.items)
        b.resultCard.visibility = View.VISIBLE
    }

    /** ZIP 行整套存入相册，其余行逐个下载。 */
    private fun save(item: DownloadItem) {
        // Both fields are copied before going to the background, so a new parse during the
        // download does not change this task's inputs.
        val r = result ?: return
        val s = share
        // The row is marked busy at once. Later text comes from the task, and MainTest expects 已保存
        // on success.
        adapter.setState(item.asset, "等待中", true)
        lifecycleScope.launch(Dispatchers.IO) {
            // SaveZipTask also receives the whole ParseResult; the other rows get only the item
            // and the share text.
            if (item.kind == DownloadItem.Kind.ZIP) SaveZipTask(this@MainActivity, s, item, r).run()
            else DownloadTask(this@MainActivity, item, s).run()
        }
    }

    private fun saveSelected() {
        val items = adapter.checked()
        // With nothing checked this shows the hint and starts nothing; otherwise each checked row
        // goes through save on its own.
        b.tvSelectHint.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        items.forEach(::save)
    }

    private fun logout() {
        lifecycleScope.launch {
            // The server logout completes before the screen switches to login.
            withContext(Dispatchers.IO) { ApiClient.logout() }
            toLogin(null)
        }
    }

    private fun toLogin(reason: String?) {
        startActivity(Intent(this, LoginActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK clears the task's back stack, so Back from the login screen
            // does not return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if (reason != null) putExtra(LoginActivity.EXTRA_REASON, reason)
        })
        finish()
    }

    private fun setLoading(loading: Boolean) {
        b.progress.visibility = if (loading) View.VISIBLE else View.GONE
        b.btnParse.isEnabled = !loading
    }

    private fun showError(msg: String) {
        b.tvError.text = msg
        b.tvError.visibility = View.VISIBLE
    }
}

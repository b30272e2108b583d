/*
 * Runs MainActivity end to end on Robolectric against AppTest's loopback backend and its posts
 * folder. It covers shared-text parsing with thumbnails, pasting, parse errors, single and batch
 * downloads, session loss, logout and the optional-update dialog. Downloads are checked through
 * the shadow content resolver and the notification. Helpers open the activity with or without
 * ACTION_SEND text, list the inflated rows, poll for a row count, and filter MediaStore inserts by
 * MIME type. Parsing and downloads run off the main thread, so checks that depend on them go
 * through waitFor.
 */
package vip.newtools.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vip.newtools.app.data.ApiClient
import vip.newtools.app.service.DownloadService
import vip.newtools.app.ui.LoginActivity
import vip.newtools.app.ui.MainActivity
import vip.newtools.app.ui.UpdateChecker

class MainTest : AppTest() {
    /**
     * The backend takes the first http(s) link, drops the query and uses the last path segment,
     * album-7302, as the post folder.
     */
    private val album = "看看这个图集 https://v.example/share/album-7302?from=app 复制后打开"
    private val video = "https://v.example/share/video-7301"

    /**
     * Without share the intent has no action, so onCreate skips the automatic parse.
     */
    private fun main(share: String? = null) = open(Intent(app, MainActivity::class.java).apply {
        if (share != null) {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, share)
        }
    })

    private fun MainActivity.rows(): List<View> =
        findViewById<LinearLayout>(R.id.listResults).let { list -> (0 until list.childCount).map(list::getChildAt) }

    /**
     * Rows appear only after the parse coroutine returns, so the count is polled.
     */
    private fun MainActivity.parsed(n: Int): List<View> {
        waitFor("$n rows") { rows().size == n }
        return rows()
    }

    /**
     * This covers every insert made in the current test, including those from earlier steps of the
     * same test.
     */
    private fun saved(mime: String) = shadowOf(app.contentResolver).insertStatements
        .map { it.contentValues }.filter { it.getAsString(MediaColumns.MIME_TYPE) == mime }

    @Test
    fun sharedTextIsParsedIntoRowsWithThumbnails() {
        signIn()
        val a = main(album) as MainActivity
        // The album gives five rows: three images, the ZIP of all images, then the music.
        val rows = a.parsed(5)
        assertEquals(album, a.text(R.id.etLink))
        assertEquals("三种颜色的图集", a.text(R.id.tvMetaTitle))
        assertTrue(a.text(R.id.tvMetaAuthor).contains("色卡研究所"))
        assertEquals(listOf("图片", "图片", "图片", "图片包", "音乐"), rows.map { it.text(R.id.tvKind) })
        assertEquals("video_album-7302_1.jpg", rows[0].text(R.id.tvFileName))
        // Only the three image rows are waited on; the ZIP and music rows are skipped.
        waitFor("thumbnails") { rows.take(3).all { it.findViewById<ImageView>(R.id.ivThumb).drawable != null } }
        // This must match BuildConfig.VERSION_NAME, and RulesTest's update cases also assume
        // version 1.1.4.
        assertEquals("v1.1.4", a.text(R.id.tvVersion))
        // The heartbeat route records the device only after it accepts the session, so this
        // confirms the start-up call went through signed in.
        waitFor("the heartbeat") { backend.lastDevice != null }
    }

    @Test
    fun pasteFillsTheLinkOrSaysTheClipboardHasNone() {
        val a = main()
        a.click(R.id.btnPaste)
        // The clipboard is empty at first, so the first paste only shows the hint.
        assertTrue(a.shown(R.id.tvClipHint))
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("link", video))
        a.click(R.id.btnPaste)
        assertEquals(video, a.text(R.id.etLink))
        assertFalse(a.shown(R.id.tvClipHint))
    }

    @Test
    fun parseShowsAnEmptyLinkAndTheServerError() {
        signIn()
        val a = main()
        a.click(R.id.btnParse)
        assertEquals("请先粘贴分享链接", a.text(R.id.tvError))
        // No post folder is named gone-0000, so the backend answers 404 with the message waited
        // for below.
        a.type(R.id.etLink, "https://v.example/share/gone-0000")
        a.click(R.id.btnParse)
        waitFor("the server's reason") { a.text(R.id.tvError) == "未找到该作品，链接可能已失效" }
        // A failed parse never reaches show, so the result card stays hidden.
        assertFalse(a.shown(R.id.resultCard))
    }

    @Test
    fun downloadingOneRowSavesItAndReportsInTheNotification() {
        signIn()
        val a = main(video) as MainActivity
        val row = a.parsed(1)[0]
        row.findViewById<View>(R.id.btnDownload).performClick()
        waitFor("the row to be saved") { row.text(R.id.btnDownload) == "已保存" }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("已保存到相册「在线视频下载器」"))
        // single() fails if more than one video/mp4 insert was made.
        assertEquals("Movies/在线视频下载器", saved("video/mp4").single().getAsString(MediaColumns.RELATIVE_PATH))

        // Robolectric records the intent from DownloadService.update but does not run the service,
        // so the service is built and started by hand below.
        waitFor("the service to start") { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        // android.text holds the content text: the row label, a full-width colon, then the
        // outcome.
        assertEquals("视频（高清无水印）：已保存", notification.extras.getString("android.text"))
    }

    @Test
    fun savingSelectedRowsPutsTheAlbumImagesAndTheMusicInTheMediaStore() {
        signIn()
        val a = main(album) as MainActivity
        val rows = a.parsed(5)
        a.click(R.id.btnSaveAll)
        // The first click, with nothing checked, only shows the hint.
        assertTrue(a.shown(R.id.tvSelectHint))
        // Rows 3 and 4 are the ZIP and the music.
        rows[3].findViewById<CheckBox>(R.id.cbSelect).isChecked = true
        rows[4].findViewById<CheckBox>(R.id.cbSelect).isChecked = true
        a.click(R.id.btnSaveAll)
        assertFalse(a.shown(R.id.tvSelectHint))
        waitFor("both rows to be saved") { rows.drop(3).all { it.text(R.id.btnDownload) == "已保存" } }
        // The ZIP row ends up as three JPEG inserts, one per image. The single image rows were
        // never clicked.
        assertEquals(3, saved("image/jpeg").count { it.getAsString(MediaColumns.RELATIVE_PATH) == "Pictures/在线视频下载器" })
        assertEquals("Music/在线视频下载器", saved("audio/mpeg").single().getAsString(MediaColumns.RELATIVE_PATH))
        // Rows that were never checked keep their initial label.
        assertEquals("下载", rows[0].text(R.id.btnDownload))
    }

    @Test
    fun aSessionEndedDuringUseLandsOnLoginWithTheReason() {
        val email = signIn()
        val a = main()
        // The backend's login route ends the earlier session and remembers it, so the next parse
        // gets 401 with 账号已在其他设备登录.
        signInElsewhere(email)
        a.type(R.id.etLink, video)
        a.click(R.id.btnParse)
        // Only the AuthExpiredException branch of handleError opens login with a reason, so this
        // checks that path.
        val login = next()
        assertTrue(login.opens(LoginActivity::class.java))
        assertTrue(login.getStringExtra(LoginActivity.EXTRA_REASON)!!.contains("其他设备"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun logoutEndsTheSessionAndOpensLogin() {
        signIn()
        val a = main()
        a.click(R.id.btnLogout)
        assertTrue(next().opens(LoginActivity::class.java))
        assertFalse(ApiClient.hasSession())
        assertTrue(a.isFinishing)
    }

    @Test
    fun anOptionalUpdateIsOfferedAndLaterSkipsThatVersion() {
        // The latest version 1.2.0 is above the app's 1.1.4, while the minimum 1.0.0 is below it,
        // so the update is optional.
        config.writeText(JSONObject().put("android_latest", "1.2.0").put("android_min", "1.0.0")
            .put("android_download_url", "/download/newtools-latest.apk").toString())
        signIn()
        val a = main()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // An optional update can be dismissed; StartupTest checks that a forced one cannot.
        assertTrue(shadowOf(dialog).isCancelable)
        // The negative button is the later choice, which stores the offered version as
        // skip_version.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("the dialog to close") { !dialog.isShowing }
        assertEquals("1.2.0", app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("skip_version", ""))
        // The next opening asks again and shows nothing.
        UpdateChecker.prompt(main(), ApiClient.appConfig())
        // ShadowDialog still returns the first dialog, which shows that prompt opened no new one
        // for the skipped version.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}

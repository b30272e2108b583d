/*
 * Drives LoginActivity against the loopback backend that AppTest starts. It covers switching to
 * the register form, local and server-side validation on login, and registration that either
 * reports a taken email or signs the new account in. Each test creates accounts with random
 * emails, because one backend with in-memory accounts serves the whole run.
 */
package vip.newtools.app

import android.content.Intent
import android.view.View
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import vip.newtools.app.data.ApiClient
import vip.newtools.app.data.PersistentCookieJar
import vip.newtools.app.ui.LoginActivity
import vip.newtools.app.ui.MainActivity

class LoginTest : AppTest() {

    private fun login() = open(Intent(app, LoginActivity::class.java))

    @Test
    fun switchingModeShowsTheRegisterForm() {
        val a = login()
        assertEquals("欢迎回来", a.text(R.id.tvTitle))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tilNickname).visibility)
        a.click(R.id.tvSwitchMode)
        assertEquals("免费注册", a.text(R.id.tvTitle))
        assertEquals("注册", a.text(R.id.btnSubmit))
        assertTrue(a.shown(R.id.tilNickname))
    }

    @Test
    fun loginNeedsBothFieldsShowsTheServerReasonThenKeepsEmailAndSession() {
        val email = "login-${UUID.randomUUID()}@example.com"
        ApiClient.register(email, PASSWORD, null)
        val a = login()
        a.click(R.id.btnSubmit)
        assertEquals("请输入邮箱和密码", a.text(R.id.tvError))

        // Upper case and surrounding spaces still sign in below, while the backend matches emails
        // exactly, so the app must trim and lowercase the email before sending.
        a.type(R.id.etEmail, "  ${email.uppercase()} ")
        a.type(R.id.etPassword, "wrong")
        a.click(R.id.btnSubmit)
        // This text is the detail from the backend's 401 reply.
        waitFor("the server's reason") { a.text(R.id.tvError) == "邮箱或密码错误" }

        a.type(R.id.etPassword, PASSWORD)
        a.click(R.id.btnSubmit)
        assertTrue(next().opens(MainActivity::class.java))
        // A newly opened login screen is prefilled with the normalized email from the successful
        // sign-in.
        assertEquals(email, login().text(R.id.etEmail))
        // After a restart a new jar on the same storage still holds the session.
        val restarted = OkHttpClient.Builder().cookieJar(PersistentCookieJar(app)).build()
        // /api/user/me answers 200 only when the cookie names a live session, so this proves the
        // cookie was written to storage.
        restarted.newCall(Request.Builder().url("${backend.baseUrl}/api/user/me").build()).execute().use {
            assertEquals(200, it.code)
        }
    }

    @Test
    fun registerShowsTheServerErrorOrSignsTheNewAccountIn() {
        val taken = signIn()
        ApiClient.logout()
        val a = login()
        a.click(R.id.tvSwitchMode)
        a.type(R.id.etNickname, "小明")
        a.type(R.id.etEmail, taken)
        a.type(R.id.etPassword, PASSWORD)
        a.click(R.id.btnSubmit)
        // The register route answers 409 with this detail.
        waitFor("the server's reason") { a.text(R.id.tvError) == "该邮箱已注册" }

        val fresh = "new-${UUID.randomUUID()}@example.com"
        a.type(R.id.etEmail, fresh)
        a.click(R.id.btnSubmit)
        assertTrue(next().opens(MainActivity::class.java))
        // The register route sets no cookie, so the app must log in after registering for me() to
        // succeed.
        assertEquals(ApiClient.MeResult.Ok(fresh), ApiClient.me())
    }
}

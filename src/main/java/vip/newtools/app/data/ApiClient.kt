/*
 * Wraps the backend HTTP API around a shared OkHttp client whose cookie jar carries the login
 * session. init must run once before any other call; it builds the main client and a download
 * client that differs only in allowing five-minute reads. Login, register, logout, heartbeat and
 * me report results through return values, while parse, downloadUrl and thumbnail throw
 * ApiException, and a 401 there clears the session and raises AuthExpiredException through
 * checkOk. parseDetail pulls the server's "detail" field for display, and every URL starts from
 * BASE_URL, which is read again on each use.
 */
package vip.newtools.app.data

import android.content.Context

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import vip.newtools.app.BuildConfig

object ApiClient {

    /** 后台地址；系统属性 newtools.api.base 可改指向（如本机的后台替身），每次取用时读取。 */
    val BASE_URL: String get() = System.getProperty("newtools.api.base", "https://api.service.example")

    /**
     * Kept here so hasSession and clearSession act on the same jar the clients send cookies from;
     * every member that touches it throws UninitializedPropertyAccessException until init has run.
     */
    private lateinit var cookieJar: PersistentCookieJar
    lateinit var client: OkHttpClient
        private set

    // 下载/流式场景使用更长的读取超时
    lateinit var downloadClient: OkHttpClient
        private set

    fun init(context: Context) {
        // Repeat calls return at once, so the jar and both clients are created only once per
        // process.
        if (::client.isInitialized) return
        cookieJar = PersistentCookieJar(context.applicationContext)
        client = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            // 加上客户端版本标识与自定义 UA
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("X-App-Version", BuildConfig.VERSION_NAME)
                        .header("User-Agent", "NewToolsApp/${BuildConfig.VERSION_NAME} (Android)")
                        .build(),
                )
            }
            .build()
        // newBuilder keeps the cookie jar, the header interceptor and the shared connection pool;
        // only the read timeout changes, from 90 seconds to 5 minutes.
        downloadClient = client.newBuilder()
            .readTimeout(5, TimeUnit.MINUTES)
            .build()
    }

    fun hasSession(): Boolean = cookieJar.hasSessionCookie()

    fun clearSession() = cookieJar.clear()

    /**
     * Used for every request body, including the empty POST bodies of logout and downloadUrl.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // ── 鉴权 ──────────────────────────────────────────

    /** 返回 null 表示成功；否则返回可展示的错误原因。 */
    fun login(email: String, password: String): String? {
        val body = JSONObject().put("email", email).put("password", password)
        val req = Request.Builder()
            .url("$BASE_URL/api/user/login")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // The body is read before the status check so error text is available to parseDetail;
        // network failures are not caught and propagate out of login.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) return null
            // Example: a 400 with {"detail":"bad password"} returns "bad password", while a 400
            // with an HTML body returns the fallback with the code 400.
            return parseDetail(text) ?: "登录失败（${resp.code}）"
        }
    }

    /** 返回 null 表示成功；否则返回可展示的错误原因。 */
    fun register(email: String, password: String, nickname: String?): String? {
        val body = JSONObject().put("email", email).put("password", password)
        // A null or blank nickname is left out of the request rather than sent empty.
        if (!nickname.isNullOrBlank()) body.put("nickname", nickname)
        val req = Request.Builder()
            .url("$BASE_URL/api/user/register")
            .post(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.isSuccessful) return null
            return parseDetail(text) ?: "注册失败（${resp.code}）"
        }
    }

    /** 校验当前 cookie 是否仍然有效。
     *  网络异常返回 Offline，绝不误判成"需要重新登录"，避免清掉本地会话。
     */
    sealed class MeResult {
        data class Ok(val email: String) : MeResult()
        data class LoggedOut(val reason: String?) : MeResult()
        object Offline : MeResult()
    }

    fun me(): MeResult {
        // Only transport failures reach this catch, which is why they map to Offline and never to
        // LoggedOut.
        val resp = try {
            client.newCall(Request.Builder().url("$BASE_URL/api/user/me").get().build()).execute()
        } catch (e: Exception) {
            return MeResult.Offline
        }
        try {
            resp.use {
                val text = it.body?.string().orEmpty()
                if (it.isSuccessful) {
                    // Malformed JSON or a missing email gives "", which is treated as Offline so
                    // an odd 200 reply keeps the local session.
                    val email = runCatching { JSONObject(text).optString("email") }.getOrDefault("")
                    return if (email.isNotBlank()) MeResult.Ok(email) else MeResult.Offline
                }
                // Only 401 and 403 end the session; for example, a 500 or 502 falls through to
                // Offline.
                if (it.code == 401 || it.code == 403) {
                    clearSession()
                    return MeResult.LoggedOut(friendlyAuthReason(parseDetail(text)))
                }
                return MeResult.Offline
            }
        } catch (e: Exception) {
            // Also covers failures while reading the body, such as a dropped connection
            // mid-stream.
            return MeResult.Offline
        }
    }

    /** 把服务端 401/403 的 detail 翻译成易懂文案；其他原因统一归为"登录已过期"。 */
    fun friendlyAuthReason(detail: String?): String {
        val d = detail.orEmpty()
        // A null detail becomes "" and matches no branch; the other-device check comes first, so a
        // detail containing several keywords gets that message.
        return when {
            d.contains("其他设备") -> "你的账号已在其他设备登录，本机已退出。\n如果不是你本人操作，请尽快修改密码。"
            d.contains("禁用") || d.contains("未激活") -> "账号已被停用或未开通，请联系管理员"
            else -> "登录已过期，请重新登录"
        }
    }

    fun logout() {
        // The server call is best effort and errors are ignored; the local session is cleared
        // whether or not it succeeded.
        try {
            client.newCall(
                Request.Builder()
                    .url("$BASE_URL/api/user/logout")
                    .post(ByteArray(0).toRequestBody(JSON))
                    .build(),
            ).execute().close()
        } catch (e: Exception) {
        }
        clearSession()
    }

    fun heartbeat(device: String) {
        // Every failure, including building the JSON, is swallowed, so callers cannot tell whether
        // the heartbeat arrived.
        try {
            val body = JSONObject()
                .put("client", "android")
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("device", device)
            client.newCall(
                Request.Builder()
                    .url("$BASE_URL/api/user/heartbeat")
                    .post(body.toString().toRequestBody(JSON))
                    .build(),
            ).execute().close()
        } catch (e: Exception) {
        }
    }

    // ── 业务接口 ──────────────────────────────────────

    /** 调用解析端点，返回展开的 data 节点。 */
    @Throws(IOException::class, JSONException::class, ApiException::class)
    fun parse(shareText: String): JSONObject {
        // HttpUrl percent-encodes the query values, so share text containing spaces or "&" stays a
        // single parameter.
        val url = "$BASE_URL/api/hybrid/video_data".toHttpUrl().newBuilder()
            .addQueryParameter("url", shareText)
            .addQueryParameter("minimal", "true")
            .build()
        client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            checkOk(resp, text, "解析失败")
            // optJSONObject returns null when "data" is missing or not an object, which becomes an
            // ApiException carrying the success code, e.g. 200.
            return JSONObject(text).optJSONObject("data")
                ?: throw ApiException(resp.code, "服务器返回数据为空")
        }
    }

    /**
     * 取下载地址：POST /api/ui/download_token，返回完整可访问 URL。
     */
    @Throws(IOException::class, JSONException::class, ApiException::class)
    fun downloadUrl(shareText: String, asset: String): String {
        val url = "$BASE_URL/api/ui/download_token".toHttpUrl().newBuilder()
            .addQueryParameter("url", shareText)
            .addQueryParameter("asset", asset)
            .build()
        client.newCall(
            Request.Builder().url(url).post(ByteArray(0).toRequestBody(JSON)).build(),
        ).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            checkOk(resp, text, "获取下载链接失败")
            val obj = JSONObject(text)
            // 优先使用服务端返回的完整地址；否则用 token 拼接
            obj.optString("download_url").takeIf { it.isNotBlank() }?.let { return absolute(it) }
            val token = obj.optString("token")
            if (token.isBlank()) throw ApiException(resp.code, "服务器未返回下载令牌")
            return "$BASE_URL/api/ui/download?token=$token"
        }
    }

    /** 拉取代理渲染的封面缩略图原始字节（GET /api/ui/preview?mode=thumb&max=N&url=…）。
     *  失败抛异常。
     */
    @Throws(IOException::class)
    fun thumbnail(imageUrl: String, maxSide: Int = 200): ByteArray {
        val url = "$BASE_URL/api/ui/preview".toHttpUrl().newBuilder()
            .addQueryParameter("mode", "thumb")
            .addQueryParameter("max", maxSide.toString())
            .addQueryParameter("url", imageUrl)
            .build()
        client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) checkOk(resp, resp.body?.string().orEmpty(), "缩略图加载失败")
            return resp.body?.bytes() ?: ByteArray(0)
        }
    }

    /** 拉取 App 配置（可选，取不到返回 null）。 */
    fun appConfig(): JSONObject? {
        return try {
            // A non-2xx status, invalid JSON or a network error all give null.
            client.newCall(Request.Builder().url("$BASE_URL/api/app/config").get().build()).execute()
                .use { if (it.isSuccessful) JSONObject(it.body?.string().orEmpty()) else null }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * No slash is inserted: "/files/a.mp4" becomes BASE_URL + "/files/a.mp4", so relative paths
     * are expected to start with "/".
     */
    fun absolute(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path else "$BASE_URL$path"

    private fun checkOk(resp: Response, text: String, fallback: String) {
        if (resp.isSuccessful) return
        // Only 401 clears the session here; a 403 becomes a plain ApiException, unlike me(), which
        // treats 403 as logged out.
        if (resp.code == 401) {
            clearSession()
            throw AuthExpiredException(friendlyAuthReason(parseDetail(text)))
        }
        // Example: a 404 without a detail field, with fallback "解析失败", gives the message
        // "解析失败（404）".
        throw ApiException(resp.code, parseDetail(text) ?: "$fallback（${resp.code}）")
    }

    private fun parseDetail(text: String): String? = try {
        // A non-string detail such as an array is stringified; a JSON null stringifies to "null"
        // and is filtered out, and empty or non-JSON text throws inside JSONObject and yields
        // null.
        JSONObject(text).opt("detail")?.toString()?.takeIf { it.isNotBlank() && it != "null" }
    } catch (e: Exception) {
        null
    }
}

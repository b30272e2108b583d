// Stand-in for the app's backend and the video platform behind it, which can't be had here: a small
// HTTP server on loopback with the endpoints ApiClient calls. Accounts and sessions live in memory,
// the app config is a JSON file read on each call, and posts come from a folder (one folder a post:
// post.json with desc and author, and its media files). Errors answer {"detail": "..."}.
// Run on its own: BackendStub.main(port, postsDir, configFile).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(private val posts: File, private val config: File, port: Int = 0) {

    private class Reply(val code: Int, val body: ByteArray, val type: String = JSON, val headers: Map<String, String> = emptyMap())
    private class Fail(val code: Int, detail: String) : Exception(detail)
    private class Account(val password: String) { var session: String? = null }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, String>()             // live session -> email
    private val replaced = ConcurrentHashMap.newKeySet<String>()           // sessions ended by a newer login
    private val tokens = ConcurrentHashMap<String, Pair<File, String>>()   // download token -> post, asset

    /** The device named in the latest heartbeat. */
    @Volatile var lastDevice: String? = null
        private set

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/api/user/register") { ex ->
            val body = body(ex)
            val email = body.optString("email")
            if (email.isBlank() || body.optString("password").isBlank()) throw Fail(400, "邮箱和密码不能为空")
            if (accounts.putIfAbsent(email, Account(body.getString("password"))) != null) throw Fail(409, "该邮箱已注册")
            json(JSONObject().put("email", email))
        }
        route("/api/user/login") { ex ->
            val body = body(ex)
            val email = body.optString("email")
            val account = accounts[email]?.takeIf { it.password == body.optString("password") }
                ?: throw Fail(401, "邮箱或密码错误")
            val session = UUID.randomUUID().toString()
            synchronized(account) {
                account.session?.let { sessions.remove(it); replaced += it }
                account.session = session
                sessions[session] = email
            }
            json(JSONObject().put("email", email), mapOf("Set-Cookie" to "session=$session; Path=/; HttpOnly"))
        }
        route("/api/user/me") { ex -> json(JSONObject().put("email", user(ex))) }
        route("/api/user/logout") { ex ->
            session(ex)?.let { sessions.remove(it) }
            json(JSONObject().put("ok", true), mapOf("Set-Cookie" to "session=; Path=/; Max-Age=0"))
        }
        route("/api/user/heartbeat") { ex ->
            user(ex)
            lastDevice = body(ex).optString("device")
            json(JSONObject().put("ok", true))
        }
        route("/api/app/config") { Reply(200, config.readBytes()) }
        route("/api/hybrid/video_data") { ex ->
            user(ex)
            json(JSONObject().put("data", data(post(query(ex)["url"]))))
        }
        route("/api/ui/download_token") { ex ->
            user(ex)
            val q = query(ex)
            val post = post(q["url"])
            val asset = q["asset"].orEmpty()
            asset(post, asset)
            val token = UUID.randomUUID().toString()
            tokens[token] = post to asset
            json(JSONObject().put("token", token))
        }
        route("/api/ui/download") { ex ->
            val (post, asset) = tokens[query(ex)["token"]] ?: throw Fail(404, "下载链接无效或已过期")
            val (name, read) = asset(post, asset)
            ranged(ex, read(), typeOf(name))
        }
        route("/api/ui/preview") { ex ->
            val q = query(ex)
            val max = q["max"]?.toIntOrNull()?.takeIf { it > 0 } ?: 200
            val src = runCatching { ImageIO.read(ByteArrayInputStream(URL(q["url"]).readBytes())) }.getOrNull()
                ?: throw Fail(400, "图片无法读取")
            val scale = minOf(1.0, max.toDouble() / maxOf(src.width, src.height))
            val w = maxOf(1, (src.width * scale).toInt())
            val h = maxOf(1, (src.height * scale).toInt())
            val thumb = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            thumb.createGraphics().apply { drawImage(src, 0, 0, w, h, null); dispose() }
            Reply(200, ByteArrayOutputStream().also { ImageIO.write(thumb, "jpg", it) }.toByteArray(), "image/jpeg")
        }
        // The platform's own media addresses, as the parsed data hands them out.
        route("/media/") { ex ->
            val parts = ex.requestURI.path.removePrefix("/media/").split('/')
            val file = parts.takeIf { it.size == 2 && ".." !in it }?.let { File(File(posts, it[0]), it[1]) }
            if (file == null || !file.isFile) throw Fail(404, "文件不存在")
            ranged(ex, file.readBytes(), typeOf(file.name))
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun route(path: String, handler: (HttpExchange) -> Reply) = server.createContext(path) { ex ->
        val reply = try {
            handler(ex)
        } catch (e: Fail) {
            Reply(e.code, JSONObject().put("detail", e.message).toString().toByteArray())
        } catch (e: Exception) {
            Reply(500, JSONObject().put("detail", "服务器错误：$e").toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun json(obj: JSONObject, headers: Map<String, String> = emptyMap()) =
        Reply(200, obj.toString().toByteArray(), JSON, headers)

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun session(ex: HttpExchange): String? = ex.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("session=") }?.substringAfter('=')

    /** The signed-in email; 401 otherwise, naming another device when a newer login ended this session. */
    private fun user(ex: HttpExchange): String {
        val session = session(ex)
        session?.let { sessions[it] }?.let { return it }
        throw Fail(401, if (session != null && session in replaced) "账号已在其他设备登录" else "未登录或登录已过期")
    }

    /** The post named by the last path segment of the first http(s) link in the share text. */
    private fun post(share: String?): File {
        val link = Regex("https?://\\S+").find(share.orEmpty())?.value ?: throw Fail(400, "未找到链接，请粘贴完整的分享文案")
        val id = runCatching { URI(link).path }.getOrNull().orEmpty().trimEnd('/').substringAfterLast('/')
        val dir = File(posts, id)
        if (id.isBlank() || id == ".." || !File(dir, "post.json").isFile) throw Fail(404, "未找到该作品，链接可能已失效")
        return dir
    }

    private fun media(post: File, vararg ext: String) =
        post.listFiles().orEmpty().filter { it.extension.lowercase() in ext }.sortedBy { it.name }

    private fun images(post: File) = media(post, "jpg", "jpeg", "png", "webp")
    private fun video(post: File) = media(post, "mp4").firstOrNull()
    private fun music(post: File) = media(post, "mp3", "m4a").firstOrNull()

    private fun data(post: File): JSONObject {
        val meta = JSONObject(post.resolve("post.json").readText())
        val url = { f: File -> "$baseUrl/media/${post.name}/${f.name}" }
        val video = video(post) != null
        return JSONObject()
            .put("aweme_id", post.name)
            .put("type", if (video) "video" else "image")
            .put("desc", meta.optString("desc"))
            .put("author", JSONObject().put("nickname", meta.optString("author")))
            .apply {
                if (!video) put("image_data", JSONObject().put("no_watermark_image_list", JSONArray(images(post).map(url))))
                music(post)?.let { put("music_data", JSONObject().put("play_url", url(it))) }
            }
    }

    /** The file name of an asset and how to read it: video, music, image:N, or images (a ZIP made when read). */
    private fun asset(post: File, asset: String): Pair<String, () -> ByteArray> {
        val images = images(post)
        val file = when {
            asset == "video" -> video(post)
            asset == "music" -> music(post)
            asset.startsWith("image:") -> asset.substringAfter(':').toIntOrNull()?.let { images.getOrNull(it) }
            asset == "images" && images.isNotEmpty() -> return "${post.name}.zip" to {
                val zip = ByteArrayOutputStream()
                ZipOutputStream(zip).use { out ->
                    images.forEach { out.putNextEntry(ZipEntry("${post.name}/${it.name}")); out.write(it.readBytes()) }
                }
                zip.toByteArray()
            }
            else -> null
        } ?: throw Fail(404, "该作品没有这项内容")
        return file.name to file::readBytes
    }

    /** The whole body, or from N on with 206 for `Range: bytes=N-`; 416 past the end. */
    private fun ranged(ex: HttpExchange, bytes: ByteArray, type: String): Reply {
        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
            ?: return Reply(200, bytes, type)
        if (from >= bytes.size) return Reply(416, ByteArray(0), type, mapOf("Content-Range" to "bytes */${bytes.size}"))
        return Reply(206, bytes.copyOfRange(from, bytes.size), type,
            mapOf("Content-Range" to "bytes $from-${bytes.size - 1}/${bytes.size}"))
    }

    private fun typeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "mp4" -> "video/mp4"
        "mp3" -> "audio/mpeg"
        "zip" -> "application/zip"
        else -> "application/octet-stream"
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"

        /** Arguments: port (8000), posts folder (stubs/posts), config file (stubs/config.json). */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = BackendStub(File(args.getOrElse(1) { "stubs/posts" }), File(args.getOrElse(2) { "stubs/config.json" }),
                args.getOrElse(0) { "8000" }.toInt())
            println("backend stand-in at ${stub.baseUrl}")
        }
    }
}

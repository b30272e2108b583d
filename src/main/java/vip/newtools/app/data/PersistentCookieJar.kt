/*
 * Keeps OkHttp cookies in an in-memory map mirrored to a private SharedPreferences file, keyed by
 * domain, path and name. At startup, init rebuilds the map from stored JSON entries and skips any
 * that fail to parse. Both saving and loading remove expired cookies from the map and from
 * storage, and every public method synchronizes on the jar.
 */
package vip.newtools.app.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/** Cookie jar backed by SharedPreferences, so cookies survive process restarts. */
class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE)
    private val cache = mutableMapOf<String, Cookie>()

    init {
        for ((_, raw) in prefs.all) {
            (raw as? String)?.runCatching {
                val json = JSONObject(this)
                Cookie.parse(json.getString("url").toHttpUrl(), json.getString("raw"))
            }?.getOrNull()?.let { cookie -> cache[key(cookie)] = cookie }
        }
    }

    private fun key(c: Cookie) = c.domain + "|" + c.path + "|" + c.name

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val editor = prefs.edit()
        for (c in cookies) {
            val k = key(c)
            // A cookie that arrives already expired deletes any stored cookie with the same key
            // instead of being saved.
            if (c.expiresAt < System.currentTimeMillis()) {
                cache.remove(k); editor.remove(k)
            } else {
                cache[k] = c
                editor.putString(k, JSONObject().put("url", "https://" + c.domain).put("raw", c.toString()).toString())
            }
        }
        editor.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are removed lazily, on each request.
        val expired = cache.filterValues { it.expiresAt < now }
        if (expired.isNotEmpty()) {
            val editor = prefs.edit()
            expired.keys.forEach { cache.remove(it); editor.remove(it) }
            editor.apply()
        }
        return cache.values.filter { it.matches(url) }
    }

    @Synchronized
    fun hasSessionCookie(): Boolean = cache.values.any { it.expiresAt > System.currentTimeMillis() }

    @Synchronized
    fun clear() {
        cache.clear()
        prefs.edit().clear().apply()
    }
}

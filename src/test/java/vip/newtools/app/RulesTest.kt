/*
 * Checks two rules without going through the app's screens. One is how UpdateChecker.evaluate
 * picks none, optional or forced from a config object. The other is how ParseResult.from turns raw
 * parse JSON into download items.
 */
package vip.newtools.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.newtools.app.data.DownloadItem.Kind
import vip.newtools.app.data.ParseResult
import vip.newtools.app.ui.UpdateChecker
import vip.newtools.app.ui.UpdateChecker.Need

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * The url defaults to a non-empty path, so in most cases only the version fields and force
     * decide.
     */
    private fun cfg(latest: String, min: String, url: String = "/app.apk", force: Boolean = false) = JSONObject()
        .put("android_latest", latest).put("android_min", min).put("android_download_url", url).put("force_update", force)

    @Test
    fun updatePolicy() {
        assertEquals(Need.NONE, UpdateChecker.evaluate(null))
        // An empty download url means no update, even with both versions far ahead.
        assertEquals(Need.NONE, UpdateChecker.evaluate(cfg("9.0", "9.0", url = "")))
        // A minimum of 1.1.5, above the app's 1.1.4, forces the update.
        assertEquals(Need.FORCE, UpdateChecker.evaluate(cfg("1.2", "1.1.5")))
        // 1.1.10 counts as newer than 1.1.4, so parts compare as numbers, not as text.
        assertEquals(Need.OPTIONAL, UpdateChecker.evaluate(cfg("1.1.10", "1.0")))
        // force_update forces the update even when the minimum is met.
        assertEquals(Need.FORCE, UpdateChecker.evaluate(cfg("1.2", "1.0", force = true)))
        // Neither the trailing .0 nor the -beta suffix counts as above 1.1.4.
        assertEquals(Need.NONE, UpdateChecker.evaluate(cfg("1.1.4.0", "1.1.4-beta")))
    }

    @Test
    fun parsedItems() {
        val one = ParseResult.from(JSONObject().put("type", "image").put("aweme_id", "a b/c")
            .put("image_data", JSONObject().put("no_watermark_image_list", JSONArray().put("https://img/1.jpg"))))
        assertEquals(listOf(Kind.IMAGE), one.items.map { it.kind })
        // The space and slash in the id become underscores, and image numbering starts at 1.
        assertEquals("video_a_b_c_1.jpg", one.items[0].fileName)
        assertEquals("https://img/1.jpg", one.items[0].imageUrl)
        // With a single image no ZIP item is made.
        assertNull(one.zipItem)

        val silent = ParseResult.from(JSONObject().put("type", "image").put("aweme_id", "7")
            .put("video_data", JSONObject().put("wm_video_url_HQ", "https://v/hq.mp4")))
        // Here only video_data is given, and the sole item is a music row; no image rows come
        // without image_data.
        assertEquals(listOf(Kind.MUSIC), silent.items.map { it.kind })

        val video = ParseResult.from(JSONObject().put("aweme_id", "9").put("desc", "d"))
        // Without a type the post is treated as video, and its asset is named video.
        assertEquals(listOf("video"), video.items.map { it.asset })
        assertEquals("video_9.mp4", video.items[0].fileName)
    }
}

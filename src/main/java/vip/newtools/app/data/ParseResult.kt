/*
 * Turns one JSON object from a parse response into a ParseResult with display metadata and a list
 * of download items. from() reads the platform, type, id, title and author, each with a fallback.
 * For image posts it adds one IMAGE item per URL, plus a ZIP item when there are two or more; any
 * other type gets a single VIDEO item. A MUSIC item is appended when audio is detected, and
 * zipItem and imageCount then query that list.
 */
package vip.newtools.app.data

import org.json.JSONObject

data class ParseResult(
    val platform: String,
    val type: String,
    val title: String,
    val author: String,
    val items: List<DownloadItem>
) {
    val zipItem: DownloadItem? get() = items.firstOrNull { it.kind == DownloadItem.Kind.ZIP }
    val imageCount: Int get() = items.count { it.kind == DownloadItem.Kind.IMAGE }

    companion object {
        /**
         * Each run of path separators, reserved characters or whitespace becomes one underscore,
         * and the result is cut to 40 characters before underscores are trimmed, so "a b/c" gives
         * "a_b_c"; a blank result becomes "media".
         */
        private fun safeName(s: String) =
            s.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").take(40).trim('_').ifBlank { "media" }

        fun from(data: JSONObject): ParseResult {
            val platform = data.optString("platform").ifBlank { "video" }
            val type = data.optString("type").ifBlank { "video" }
            // Without aweme_id the current time in milliseconds is used, so every file name still
            // has an id part.
            val id = safeName(data.optString("aweme_id").ifBlank { System.currentTimeMillis().toString() })
            val title = data.optString("desc").ifBlank { data.optString("title") }
            val author = data.optJSONObject("author")?.optString("nickname") ?: ""
            val items = mutableListOf<DownloadItem>()

            if (type == "image") {
                val urls = data.optJSONObject("image_data")?.optJSONArray("no_watermark_image_list")
                val n = urls?.length() ?: 0
                for (i in 0 until n) {
                    // The file name uses a 1-based index, so i = 0 yields "<platform>_<id>_1.jpg"
                    // to match the label.
                    items += DownloadItem(
                        kind = DownloadItem.Kind.IMAGE,
                        label = "图片 ${i + 1}",
                        asset = "image:$i",
                        fileName = "${platform}_${id}_${i + 1}.jpg",
                        imageUrl = urls?.optString(i) ?: ""
                    )
                }
                // A lone image gets no ZIP entry, so zipItem is null in that case.
                if (n > 1) {
                    items += DownloadItem(
                        kind = DownloadItem.Kind.ZIP,
                        label = "全部图片（ZIP 压缩包）",
                        asset = "images",
                        fileName = "${platform}_$id.zip"
                    )
                }
            } else {
                items += DownloadItem(
                    kind = DownloadItem.Kind.VIDEO,
                    label = "视频（高清无水印）",
                    asset = "video",
                    fileName = "${platform}_$id.mp4"
                )
            }

            // Music counts as present if music_data has a play_url, or, for image posts only, if
            // video_data has a wm_video_url_HQ.
            val hasMusic = !data.optJSONObject("music_data")?.optString("play_url").isNullOrBlank() ||
                (type == "image" && !data.optJSONObject("video_data")?.optString("wm_video_url_HQ").isNullOrBlank())
            if (hasMusic) {
                items += DownloadItem(
                    kind = DownloadItem.Kind.MUSIC,
                    label = "背景音乐",
                    asset = "music",
                    fileName = "${platform}_${id}_music.mp3"
                )
            }
            return ParseResult(platform, type, title, author, items)
        }
    }
}

/*
 * Holds one download entry: kind, label, asset, file name and an image URL that may be omitted.
 */
package vip.newtools.app.data

data class DownloadItem(
    val kind: Kind,
    val label: String,
    val asset: String,
    val fileName: String,
    val imageUrl: String = ""
) {
    /**
     * Each kind carries its own Chinese display text.
     */
    enum class Kind(val text: String) {
        VIDEO("视频"),
        IMAGE("图片"),
        ZIP("图片包"),
        MUSIC("音乐")
    }
}

/*
 * Inflates one row per DownloadItem straight into a LinearLayout and keeps each row in a map keyed
 * by asset. This lets download code find a row by asset to change its button, and lets the batch
 * action read which boxes are checked. submit replaces all rows; setState and checked only read
 * the map. All three touch views, so they belong on the main thread. Thumbnails load in the given
 * scope and fill in whenever they arrive.
 */
package vip.newtools.app.ui

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import vip.newtools.app.R
import vip.newtools.app.data.ApiClient
import vip.newtools.app.data.DownloadItem
import vip.newtools.app.databinding.ItemDownloadBinding

/** listResults 里的结果行：每个 DownloadItem 一行 item_download，按 asset 找行。 */
internal class ResultAdapter(
    private val list: LinearLayout,
    private val scope: CoroutineScope,
    private val onSave: (DownloadItem) -> Unit
) {
    /**
     * Insertion order follows the items, so checked returns items in list order. If two items
     * share an asset, the map keeps only the later row, while both views stay in the list.
     */
    private val rows = LinkedHashMap<String, Pair<DownloadItem, ItemDownloadBinding>>()

    fun submit(items: List<DownloadItem>) {
        // Old views and map entries are dropped together, so setState for an asset from an earlier
        // submit is ignored.
        list.removeAllViews()
        rows.clear()
        val inflater = LayoutInflater.from(list.context)
        for (item in items) {
            val row = ItemDownloadBinding.inflate(inflater, list, true)
            val (tag, tagText) = when (item.kind) {
                DownloadItem.Kind.VIDEO -> R.drawable.bg_tag_video to R.color.tagVideoText
                DownloadItem.Kind.MUSIC -> R.drawable.bg_tag_music to R.color.tagMusicText
                // Image and ZIP rows share the image tag style.
                DownloadItem.Kind.IMAGE, DownloadItem.Kind.ZIP -> R.drawable.bg_tag_image to R.color.tagImageText
            }
            row.tvKind.text = item.kind.text
            row.tvKind.setBackgroundResource(tag)
            row.tvKind.setTextColor(ContextCompat.getColor(list.context, tagText))
            row.tvLabel.text = item.label
            row.tvFileName.text = item.fileName
            row.btnDownload.setOnClickListener { onSave(item) }
            if (item.imageUrl.isNotBlank()) {
                row.ivThumb.visibility = View.VISIBLE
                // 缩略图取不到时保留占位底色。
                scope.launch {
                    val bitmap = withContext(Dispatchers.IO) {
                        runCatching {
                            val bytes = ApiClient.thumbnail(item.imageUrl)
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        }.getOrNull()
                    }
                    if (bitmap != null) row.ivThumb.setImageBitmap(bitmap)
                }
            }
            rows[item.asset] = item to row
        }
    }

    /** 改写该行按钮上的文字；busy 时按钮不可点。 */
    fun setState(asset: String, text: String, busy: Boolean) {
        // An asset with no row is ignored.
        val row = rows[asset]?.second ?: return
        row.btnDownload.text = text
        row.btnDownload.isEnabled = !busy
    }

    fun checked(): List<DownloadItem> = rows.values.filter { it.second.cbSelect.isChecked }.map { it.first }
}

/*
 * Saves a whole album ZIP: it builds the URL from the share text and the item's asset, then passes
 * it to MediaSaver with a progress reporter. It then updates the row and shows a toast on the UI
 * thread.
 */
package vip.newtools.app.ui

import vip.newtools.app.data.ApiClient
import vip.newtools.app.data.DownloadItem
import vip.newtools.app.data.MediaSaver
import vip.newtools.app.data.ParseResult

/** 保存整套图集 ZIP。 */
internal class SaveZipTask(
    private val activity: MainActivity,
    private val share: String,
    private val item: DownloadItem,
    private val result: ParseResult
) {
    suspend fun run() {
        val outcome = runCatching {
            val zipUrl = ApiClient.downloadUrl(share, item.asset)
            MediaSaver.saveZipToGallery(
                activity.applicationContext, zipUrl, MainActivity.ALBUM, SaveZipProgress(activity, result)
            )
        }
        activity.ui {
            if (outcome.isSuccess) {
                val saved = outcome.getOrNull()!!
                activity.adapter.setState(item.asset, "已保存", false)
                // A count of zero still counts as success, but it gets the empty-album message
                // instead of the image count.
                if (saved > 0) {
                    activity.toast("已保存图集 ${item.fileName}（${result.imageCount} 张），" +
                        "解压工具提取后回「图库」刷新即可看全部图片")
                } else {
                    activity.toast("图集 ${item.fileName} 为空（未取到图片）")
                }
            }
            // Any failure, whether in building the URL or in saving, lands here and turns the row
            // into a retry button.
            outcome.exceptionOrNull()?.let {
                activity.adapter.setState(item.asset, "重试", false)
                activity.handleError(it, "保存失败，请点「重试」")
            }
        }
    }
}

/*
 * Runs one download while holding a permit from the activity's downloadGate and marks the row as
 * in progress. It then reports the outcome on the UI thread and to DownloadService.
 */
package vip.newtools.app.ui

import vip.newtools.app.data.DownloadItem
import vip.newtools.app.service.DownloadService

/**
 * 单条下载任务：占用 downloadGate 名额期间下载，释放后回报结果。
 * downloadWithRetry 是 MainActivity 的成员，这里通过 activity 调用。
 */
internal class DownloadTask(
    private val activity: MainActivity,
    private val item: DownloadItem,
    private val share: String
) {
    suspend fun run() {
        activity.downloadGate.acquire()
        val result = try {
            activity.ui { activity.adapter.setState(item.asset, "0%", true) }
            runCatching { activity.downloadWithRetry(share, item) }
        } finally {
            // Released in finally before any UI work, so a failed or thrown download still frees
            // the slot for the next waiting task.
            activity.downloadGate.release()
        }
        activity.ui {
            if (result.isSuccess) {
                val path = result.getOrNull()!!
                activity.adapter.setState(item.asset, "已保存", false)
                activity.toast("${item.label} 已保存到$path")
            }
            result.exceptionOrNull()?.let {
                activity.adapter.setState(item.asset, "重试", false)
                activity.handleError(it, "下载失败，请点「重试」")
            }
        }
        // Sent for both outcomes with just the label and a saved or failed word.
        DownloadService.update(activity.applicationContext,
            "${item.label}：" + if (result.isSuccess) "已保存" else "下载失败")
    }
}

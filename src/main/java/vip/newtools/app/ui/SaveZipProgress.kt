/*
 * Callback that writes saved/imageCount, such as 2/3, on the ZIP row through the main thread;
 * without a ZIP item it does nothing.
 */
package vip.newtools.app.ui

import vip.newtools.app.data.ParseResult

/** 图集 ZIP 的保存进度：在 ZIP 那一行显示「已存张数/总张数」。 */
internal class SaveZipProgress(
    private val activity: MainActivity,
    private val result: ParseResult
) : (Int) -> Unit {
    override fun invoke(saved: Int) {
        val zip = result.zipItem ?: return
        activity.ui { activity.adapter.setState(zip.asset, "$saved/${result.imageCount}", true) }
    }
}

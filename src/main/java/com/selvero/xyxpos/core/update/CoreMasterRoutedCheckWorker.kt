/*
 * Fetches an update manifest as text. Only header-free GET checks are accepted, and params are
 * URL-encoded into the query string. The body is read through the entity's own source when it is a
 * CoreAppUpdateCheckEntity, otherwise through CoreDownloadManager, with the cancellation hook run
 * before opening and after reading.
 */
package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.update.base.CheckWorker
import com.selvero.xyxpos.update.model.CheckEntity
import java.net.URLEncoder
import kotlin.text.Charsets

class CoreMasterRoutedCheckWorker : CheckWorker() {
    override fun check(entity: CheckEntity): String {
        // Any other method, or any header, throws IllegalArgumentException, since only a URL is
        // handed to the opener.
        require(
            entity.method.equals("GET", ignoreCase = true) &&
                entity.headers.isEmpty()
        ) {
            "UPDATE_CHECK_REQUEST_UNSUPPORTED"
        }
        val queryWithoutMarker = entity.params.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        val url = if (queryWithoutMarker.isBlank()) entity.url else {
            // Example: ".../m?a=1" with param b=2 becomes ".../m?a=1&b=2".
            val separator = if (entity.url.contains('?')) '&' else '?'
            entity.url + separator + queryWithoutMarker
        }
        val source = (entity as? CoreAppUpdateCheckEntity)?.source
        source?.cancellation?.invoke()
        val resource = source?.openResource?.invoke(url)
            ?: CoreDownloadManager.open(url, purpose = "app-update-manifest")
        return resource.input.bufferedReader(Charsets.UTF_8).use { reader ->
            val body = reader.readText()
            CoreLogger.network("CoreAppUpdate", "更新清单响应 url=$url body=$body", force = true)
            source?.cancellation?.invoke()
            body
        }
    }
}

package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.update.model.CheckEntity
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * 把 shopId、环境和国家序列化为更新范围 JSON。
 */
internal fun appUpdateScope(
    shopId: Long,
    environment: String,
    country: String
): String {
    // A zero or negative shopId throws IllegalArgumentException before any JSON is built.
    require(shopId > 0)
    return JSONObject()
        .put("shopId", shopId)
        .put("environment", environment)
        .put("country", country)
        .toString()
}

/**
 * 一次升级检查所用的来源：清单和安装包都经它打开。
 *
 * A host opens the backend directly; a secondary reads both through its master, and may resume an
 * APK from an offset ([openRangeResource]) and confirm the target again right before installing
 * ([beforeInstall]: packageName, versionName, apkLength, apkSha256). [cancellation] throws once the
 * source no longer belongs to the current role or shop; it is called before and after each step.
 */
class CoreAppUpdateSource(
    val openResource: (String) -> CorePublicResource,
    val scope: String,
    val openRangeResource: ((String, Long) -> CorePublicResource)? = null,
    val beforeInstall: ((String, String, Long, String) -> Unit)? = null,
    val cancellation: () -> Unit = {}
)

/**
 * The update target changed between download and install, so the downloaded package must not be
 * installed.
 */
class CoreAppUpdateTargetChangedException(message: String) : IllegalStateException(message)

/**
 * 更新清单地址：后端地址下按逻辑应用与国家区分。
 */
fun appUpdateManifestUrl(logicalAppId: String, country: String): String =
    PosNetworkConfig.defaultBaseUrl().trimEnd('/') +
        "/app-update/" + logicalAppId.trim() + "/" + country.trim() + "/manifest.json"

/**
 * Compares dot-separated numeric versions such as "1.2.45" segment by segment, a missing segment
 * counting as 0, so "1.2" equals "1.2.0". Returns true only when [remoteVersion] is newer. A blank
 * or non-numeric version throws, which callers treat as "not comparable".
 */
fun isNewAppVersion(localVersion: String, remoteVersion: String): Boolean {
    val local = parseAppVersion(localVersion)
    val remote = parseAppVersion(remoteVersion)
    for (index in 0 until maxOf(local.size, remote.size)) {
        val l = local.getOrElse(index) { 0L }
        val r = remote.getOrElse(index) { 0L }
        if (l != r) return r > l
    }
    return false
}

private fun parseAppVersion(version: String): List<Long> {
    val trimmed = version.trim()
    require(trimmed.isNotEmpty()) { "APP_VERSION_BLANK" }
    return trimmed.split('.').map { segment ->
        segment.trim().toLongOrNull() ?: throw NumberFormatException("APP_VERSION_INVALID version=$version")
    }
}

/**
 * 自动检查的整点时段：同一小时只返回同一个值，监听器据此每小时最多自动检查一次。
 */
internal fun appUpdateScheduleSlot(calendar: Calendar): String? =
    String.format(Locale.US, "%1\$tY-%1\$tm-%1\$td-%1\$tH", calendar)

/**
 * A manifest check that carries its [source], so the worker opens the manifest through it.
 */
internal class CoreAppUpdateCheckEntity(
    url: String,
    val source: CoreAppUpdateSource
) : CheckEntity(url)

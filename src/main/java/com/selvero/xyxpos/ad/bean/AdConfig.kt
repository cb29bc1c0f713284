package com.selvero.xyxpos.ad.bean

/**
 * 广告配置根节点。
 *
 * @property mode 当前生效广播模式，`online` 表示在线，`offline` 表示离线。
 * @property schedules 不同时间段的广告编排结果集合。
 */
data class AdConfig(
    val mode: String = MODE_ONLINE,
    val schedules: List<AdScheduleConfig> = listOf(AdScheduleConfig())
) {
    /**
     * 判断当前是否为离线广播模式（不区分大小写）。
     */
    fun isOfflineMode(): Boolean = mode.equals(MODE_OFFLINE, ignoreCase = true)

    companion object {
        const val MODE_ONLINE = "online"
        // Matched ignoring case; any other mode value, even unrecognized, is treated as not
        // offline.
        const val MODE_OFFLINE = "offline"
    }
}

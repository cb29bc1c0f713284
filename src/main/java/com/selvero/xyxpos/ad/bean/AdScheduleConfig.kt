package com.selvero.xyxpos.ad.bean

/**
 * 广告时间段编排配置。
 *
 * @property startTime 当前时间段开始时间，格式为 `HH:mm`。
 * @property endTime 当前时间段结束时间，格式为 `HH:mm`。
 * @property files 当前时间段内的广告文件列表。
 */
data class AdScheduleConfig(
    val startTime: String = "00:00",
    val endTime: String = "24:00",
    val files: List<AdFileConfig> = emptyList()
)

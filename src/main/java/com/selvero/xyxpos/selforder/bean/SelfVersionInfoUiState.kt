/*
 * Version and device details, all held as display strings.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfVersionInfoUiState(
    val versionName: String,
    val deviceSn: String,
    val deviceType: String,
    val deviceModel: String,
    val androidVersion: String,
)

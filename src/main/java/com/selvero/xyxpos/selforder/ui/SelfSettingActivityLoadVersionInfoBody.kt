package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfVersionInfoUiState

/**
 * 构建版本信息；等价于
 * [SelfSettingActivity.buildVersionInfo]。
 */
private suspend fun SelfSettingActivity.loadVersionInfoBody(): SelfVersionInfoUiState =
    buildVersionInfo()

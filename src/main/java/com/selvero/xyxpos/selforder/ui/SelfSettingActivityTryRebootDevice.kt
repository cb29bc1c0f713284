package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.sysapi.SysApiPowerHelper

/**
 * 触发设备重启，返回 [SysApiPowerHelper.reboot] 的结果。供 rebootDevice 协程调用。
 */
internal suspend fun SelfSettingActivity.tryRebootDevice(): Boolean =
    SysApiPowerHelper.reboot(this)

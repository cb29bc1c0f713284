/*
 * Asks the system power helper to reboot, returning the helper's Boolean result unchanged.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.sysapi.SysApiPowerHelper

internal fun SettingActivity.rebootDevice(): Boolean {
    return SysApiPowerHelper.reboot(this)
}

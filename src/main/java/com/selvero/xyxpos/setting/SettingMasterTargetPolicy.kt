package com.selvero.xyxpos.setting

/** 仅本机设备类型为收银时可选择主机目标。 */
fun canSelectMasterTarget(localDeviceTypeCode: String?): Boolean =
    localDeviceTypeCode == "CASHIER"

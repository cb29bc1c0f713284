package com.selvero.xyxpos.core.ui.device

import com.selvero.xyxpos.core.data.device.BackendDeviceType

/** Sample texts for the device purpose dialog previews. */
internal object CoreDevicePurposeDefaults {
    const val DialogTitle = "选择设备用途"
    const val ConfirmText = "确定"
}

internal object CoreDevicePurposeDefinitions {
    /** The front desk (cashier) device type code. */
    val BACKEND_CODE_FRONT_DESK: String = BackendDeviceType.CASHIER.value
}

/*
 * Defines the fixed, ordered list of device purposes offered for selection, each tying a backend
 * device type code to a title string, a short subtitle and an icon. A second list is derived once
 * from the first when the file is initialized and drops the digital-signage entry for the
 * type-switch flow. The JvmName annotation sets the generated Java facade class to
 * CoreDevicePurposeOptionKt, so Java callers see that name rather than one based on this file's
 * name.
 */
@file:JvmName("CoreDevicePurposeOptionKt")

package com.selvero.xyxpos.core.ui.device

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.device.BackendDeviceType

/**
 * The list order is the display order, with one entry per backend type. The switch list below
 * filters on backendCode, so the signage entry's code must stay equal to
 * BackendDeviceType.AD.value for it to be left out.
 */
val coreDevicePurposeOptions: List<CoreDevicePurposeOption> = listOf(
    CoreDevicePurposeOption(
        backendCode = BackendDeviceType.CASHIER.value,
        titleResId = R.string.device_purpose_pos,
        subtitle = "POS",
        imageResId = R.drawable.ic_core_device_purpose_pos,
    ),
    CoreDevicePurposeOption(
        backendCode = BackendDeviceType.KDS.value,
        titleResId = R.string.device_purpose_kds,
        subtitle = "KDS",
        imageResId = R.drawable.ic_core_device_purpose_kds,
    ),
    CoreDevicePurposeOption(
        backendCode = BackendDeviceType.SERVER.value,
        titleResId = R.string.device_purpose_waiter,
        subtitle = "Pad",
        imageResId = R.drawable.ic_core_device_purpose_waiter,
    ),
    CoreDevicePurposeOption(
        backendCode = BackendDeviceType.SELF_SERVICE.value,
        titleResId = R.string.device_purpose_kiosk,
        subtitle = "KIOSK",
        imageResId = R.drawable.ic_core_device_purpose_kiosk,
    ),
    CoreDevicePurposeOption(
        backendCode = BackendDeviceType.AD.value,
        titleResId = R.string.core_common_digital_signage,
        subtitle = "DISPLAY",
        imageResId = R.drawable.ic_core_device_purpose_ad,
    ),
)

// Digital signage cannot be chosen when switching the device type.
val coreDeviceTypeSwitchOptions: List<CoreDevicePurposeOption> =
    coreDevicePurposeOptions.filter { option ->
        option.backendCode != BackendDeviceType.AD.value
    }

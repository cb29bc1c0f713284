/*
 * Holds two composable lambdas for the printer device chooser. The empty-state lambda extends
 * LazyItemScope, so it can only be called as an item inside a lazy list. It fills the width with a
 * minimum height of 220 sdp and a 110 sdp image. The chooser lambda shows the sample USB receipt
 * devices and drops the user's choice through empty handlers.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.setting.PrinterConfigPreviewData
import com.selvero.xyxpos.setting.R

// List item shown when there are no devices to choose from
internal val previewEmptyDevices: @Composable LazyItemScope.() -> Unit = {
    CoreEmptyView(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(220)),
        title = stringResource(R.string.setting_no_printing_equipment_yet),
        subtitle = stringResource(R.string.setting_there_are_currently_no_printing_devices_to_choose_from),
        imageSize = sdp(110)
    )
}
/**
 * Preselects the first sample device through its optionKey; first() throws NoSuchElementException
 * if receiptUsbDevices is empty.
 */
internal val previewDeviceChooser: @Composable () -> Unit = {
    PrinterDeviceChooserDialog(
        options = PrinterConfigPreviewData.receiptUsbDevices,
        selectedKey = PrinterConfigPreviewData.receiptUsbDevices.first().optionKey,
        onDismiss = {},
        onConfirm = {}
    )
}

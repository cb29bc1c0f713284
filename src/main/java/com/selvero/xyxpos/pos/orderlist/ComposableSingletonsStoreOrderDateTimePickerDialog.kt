/*
 * Holds fixed composable lambdas that preview the store order date and time picker dialogs with
 * sample wheel selections and no-op callbacks. Each preview lambda passes a title, a number and
 * two empty callbacks to StoreOrderPickerDialogContent, plus a wheels lambda that lays out
 * StoreOrderPickerWheel columns from StoreOrderDateTimePickerPreviewData.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import java.util.Locale

@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletonsStoreOrderDateTimePickerDialogKt` {
    /**
     * The lambda reads startDateWheels only when it is invoked, after the object has finished
     * initializing, so declaring that property further down does not leave it null here.
     */
    internal val startDatePickerPreview: @Composable () -> Unit =
        {
            StoreOrderPickerDialogContent(
                "开始日期",
                980,
                {},
                {},
                startDateWheels,
            )
        }

    internal val startDateWheels: @Composable () -> Unit =
        {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.sdp()),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights split the row width left after the two 18.sdp gaps as 1.4 : 1 : 1,
                // so the year column gets 1.4/3.4, about 41 percent, to fit its four digits.
                StoreOrderPickerWheel(
                    label = "",
                    values = StoreOrderDateTimePickerPreviewData.yearValues,
                    selectedValue = 2026,
                    onSelect = {},
                    modifier = Modifier.weight(1.4f),
                    highlighted = false,
                )
                // Formatting with Locale.US turns 8 into "08" and keeps the digits ASCII whatever
                // the device's default locale is; the day and time wheels use the same zero
                // padding.
                StoreOrderPickerWheel(
                    label = "",
                    values = StoreOrderDateTimePickerPreviewData.monthValues,
                    selectedValue = 8,
                    onSelect = {},
                    modifier = Modifier.weight(1f),
                    highlighted = false,
                    format = { value ->
                        String.format(Locale.US, "%02d", value)
                    },
                )
                StoreOrderPickerWheel(
                    label = "",
                    values = StoreOrderDateTimePickerPreviewData.dayValues,
                    selectedValue = 4,
                    onSelect = {},
                    modifier = Modifier.weight(1f),
                    highlighted = false,
                    format = { value ->
                        String.format(Locale.US, "%02d", value)
                    },
                )
            }
        }

    internal val startTimePickerPreview: @Composable () -> Unit =
        {
            StoreOrderPickerDialogContent(
                "开始时间",
                760,
                {},
                {},
                startTimeWheels,
            )
        }

    internal val startTimeWheels: @Composable () -> Unit =
        {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.sdp()),
                verticalAlignment = Alignment.Top,
            ) {
                // The HH and mm labels are passed but hidden with showLabel = false, and these
                // time wheels leave highlighted unset, unlike the date wheels.
                StoreOrderPickerWheel(
                    label = "HH",
                    values = StoreOrderDateTimePickerPreviewData.hourValues,
                    selectedValue = 9,
                    onSelect = {},
                    modifier = Modifier.weight(1f),
                    showLabel = false,
                    format = { value ->
                        String.format(Locale.US, "%02d", value)
                    },
                )
                // The sample 30 sits beside hour 9, so the preview shows a 09:30 selection.
                StoreOrderPickerWheel(
                    label = "mm",
                    values = StoreOrderDateTimePickerPreviewData.minuteValues,
                    selectedValue = 30,
                    onSelect = {},
                    modifier = Modifier.weight(1f),
                    showLabel = false,
                    format = { value ->
                        String.format(Locale.US, "%02d", value)
                    },
                )
            }
        }
}

/*
 * Shows a date-range filter dialog for the store order list: the user picks a quick preset or taps
 * start/end date and time fields, then confirms to get one range string back. The initial range
 * string is normalised and split into four editable fields. The quick row and the date and time
 * pickers write back into those fields. The confirm button joins them into one string and passes
 * it to onConfirm only when validation passes. When the time type is BUSINESS_DATE, time fields
 * and the time picker are hidden, but default times are still part of the returned string.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderTimeType
import java.util.Calendar

/**
 * Date format for the preset ranges, so their dates use the same day/month/year layout as the
 * "DD/MM/YYYY" placeholder.
 */
private const val STORE_ORDER_DATE_PATTERN = "dd/MM/yyyy"

@Composable
fun StoreOrderDateRangeDialog(
    title: String,
    timeType: StoreOrderTimeType,
    initialRange: String = "",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Only BUSINESS_DATE hides time input; every other time type shows a time field next to each
    // date.
    val showTime = timeType != StoreOrderTimeType.BUSINESS_DATE
    // The caller's range is first normalised for the time type, then split into four fields.
    // Keying on initialRange and timeType re-parses whenever either changes.
    val input = remember(initialRange, timeType) {
        parseStoreOrderDateRange(formatStoreOrderDateRangeForTimeType(initialRange, timeType))
    }
    // Null means no preset chip is highlighted. The pickers reset it to null, so a highlight only
    // stays while the fields still hold that preset's values.
    var quickRange by remember(initialRange, timeType) { mutableStateOf<StoreOrderQuickRange?>(null) }
    // The four field states share the keys of input, so a new initialRange or timeType throws away
    // local edits and reloads the parsed values.
    var startDate by remember(initialRange, timeType) { mutableStateOf(input.startDate) }
    var startTime by remember(initialRange, timeType) { mutableStateOf(input.startTime) }
    var endDate by remember(initialRange, timeType) { mutableStateOf(input.endDate) }
    var endTime by remember(initialRange, timeType) { mutableStateOf(input.endTime) }
    // A non-null value means the date picker is open, and the value is the date it opens on.
    // isStartDate decides which field the result is written to.
    var datePickerValue by remember { mutableStateOf<String?>(null) }
    var isStartDate by remember { mutableStateOf(true) }
    // Works like datePickerValue for times. It is also keyed on timeType, so an open time picker
    // closes when the time type changes.
    var timePickerValue by remember(timeType) { mutableStateOf<String?>(null) }
    var isStartTime by remember { mutableStateOf(true) }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                dismissOnClickOutside = true,
                widthDp = 900f,
                heightDp = 650f,
                cornerRadiusDp = 10f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            CoreDialogScaffold(
                title = title,
                onClose = onDismiss,
                horizontalPadding = 32.dp,
                contentSpacing = 24.dp,
                actions = {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.sdp())
                            .clickable {
                                // The string is rebuilt from current state at click time. When
                                // validation fails, onConfirm is not called and the dialog stays
                                // open.
                                val range = formatStoreOrderDateRange(startDate, startTime, endDate, endTime, timeType)
                                if (validateStoreOrderDateRange(context, range)) {
                                    onConfirm(range)
                                }
                            },
                        shape = RoundedCornerShape(54.sdp()),
                        color = Color(0xFFFF5C00),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            CoreEqualWidthSelectionText(
                                text = stringResource(R.string.pos_ui_start_screening),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            ) {
                // A preset overwrites all four fields at once and marks its chip as selected.
                StoreOrderDateQuickRow(quickRange) { range ->
                    val quick = buildQuickStoreOrderDateRange(range)
                    quickRange = range
                    startDate = quick.startDate
                    startTime = quick.startTime
                    endDate = quick.endDate
                    endTime = quick.endTime
                }
                // Each click callback sets the start/end flag before opening the picker with that
                // field's current value, so the picker's confirm writes to the field that was
                // tapped.
                StoreOrderDateInputGroup(
                    showTime = showTime,
                    startDate = startDate,
                    startTime = startTime,
                    endDate = endDate,
                    endTime = endTime,
                    onStartDateClick = { isStartDate = true; datePickerValue = startDate },
                    onStartTimeClick = { isStartTime = true; timePickerValue = startTime },
                    onEndDateClick = { isStartDate = false; datePickerValue = endDate },
                    onEndTimeClick = { isStartTime = false; timePickerValue = endTime }
                )
            }
        }

        // Drawn inside the outer Box after BaseDialog, and only while a date is pending.
        // Confirming clears the preset highlight and closes the picker by resetting the value to
        // null.
        datePickerValue?.let { value ->
            StoreOrderDatePickerDialog(
                title = stringResource(if (isStartDate) R.string.pos_start_date else R.string.pos_end_date),
                initialDate = value,
                onDismiss = { datePickerValue = null },
                onConfirm = { selected ->
                    quickRange = null
                    if (isStartDate) startDate = selected else endDate = selected
                    datePickerValue = null
                },
            )
        }

        // A second gate on showTime: even if timePickerValue were set, no time picker appears for
        // BUSINESS_DATE.
        if (showTime) {
            timePickerValue?.let { value ->
                StoreOrderTimePickerDialog(
                    title = stringResource(if (isStartTime) R.string.pos_ui_start_time else R.string.pos_ui_end_time),
                    initialTime = value,
                    onDismiss = { timePickerValue = null },
                    onConfirm = { selected ->
                        quickRange = null
                        if (isStartTime) startTime = selected else endTime = selected
                        timePickerValue = null
                    },
                )
            }
        }
    }
}

@Composable
private fun StoreOrderDateQuickRow(
    selectedRange: StoreOrderQuickRange?,
    onRangeSelected: (StoreOrderQuickRange) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.sdp())) {
        Text(
            text = stringResource(R.string.pos_ui_quick_select),
            color = Color(0xFF6A7282),
            fontSize = 20.ssp()
        )
        // Presets are laid out in StoreOrderQuickRange declaration order, four per row. A chip is
        // highlighted only when it equals the selected preset.
        CoreEqualWidthSelectionGrid(
            items = StoreOrderQuickRange.entries,
            columns = 4,
            horizontalSpacing = 8.sdp(),
            itemContent = { range, itemModifier ->
                val selected = range == selectedRange
                Surface(
                    modifier = itemModifier
                        .defaultMinSize(minHeight = 56.sdp())
                        .clickable { onRangeSelected(range) },
                    shape = RoundedCornerShape(40.sdp()),
                    color = if (selected) Color(0xFFFFF5E6) else Color.White,
                    border = BorderStroke(1.sdp(), if (selected) Color(0xFFFF5C00) else Color(0xFFE5E7EB)),
                ) {
                    Box(modifier = Modifier.padding(horizontal = 8.sdp(), vertical = 10.sdp()), contentAlignment = Alignment.Center) {
                        CoreEqualWidthSelectionText(
                            text = stringResource(range.labelResId),
                            color = if (selected) Color(0xFFFF5C00) else Color(0xFF364153),
                            fontSize = 20.ssp(),
                            minFontSize = 18.sspAtLeast(8f),
                        )
                    }
                }
            },
        )
    }
}

@Composable
private fun StoreOrderDateInputGroup(
    showTime: Boolean,
    startDate: String,
    startTime: String,
    endDate: String,
    endTime: String,
    onStartDateClick: () -> Unit,
    onStartTimeClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onEndTimeClick: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.sdp())) {
        Text(text = stringResource(R.string.pos_customize_2), color = Color(0xFF6A7282), fontSize = 20.ssp())

        // The label reads "start time" when times are shown and "start date" otherwise. The end
        // line below follows the same rule.
        StoreOrderDateInputLine(
            stringResource(if (showTime) R.string.pos_ui_start_time else R.string.pos_start_date),
            showTime,
            startDate,
            startTime,
            onStartDateClick,
            onStartTimeClick
        )

        StoreOrderDateInputLine(
            stringResource(if (showTime) R.string.pos_ui_end_time else R.string.pos_end_date),
            showTime,
            endDate,
            endTime,
            onEndDateClick,
            onEndTimeClick
        )
    }
}

@Composable
private fun StoreOrderDateInputLine(
    label: String,
    showTime: Boolean,
    date: String,
    time: String,
    onDateClick: () -> Unit,
    onTimeClick: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.sdp())) {
        Text(text = label, color = Color(0xFF6A7282), fontSize = 16.ssp())
        Row(horizontalArrangement = Arrangement.spacedBy(8.sdp()), verticalAlignment = Alignment.CenterVertically) {
            // The date field takes the remaining row width, and the time field has a fixed width
            // of 180.sdp.
            StoreOrderDatePickerField(date, Modifier.weight(1f), onDateClick)
            if (showTime) {
                StoreOrderTimePickerField(time, Modifier.width(180.sdp()), onTimeClick)
            }
        }
    }
}

@Composable
private fun StoreOrderDatePickerField(value: String, modifier: Modifier, onClick: () -> Unit) {
    StoreOrderDateTimePickerField(value, modifier, {
        Icon(painterResource(R.drawable.pos_ic_date_range_36dp), null, tint = Color(0xFF455B87), modifier = Modifier.size(36.sdp()))
    }, onClick)
}

@Composable
private fun StoreOrderTimePickerField(value: String, modifier: Modifier, onClick: () -> Unit) {
    StoreOrderDateTimePickerField(value, modifier, {
        Icon(painterResource(R.drawable.pos_ic_time_24dp), null, tint = Color(0xFF455B87), modifier = Modifier.size(36.sdp()))
    }, onClick)
}

@Composable
private fun StoreOrderDateTimePickerField(value: String, modifier: Modifier, icon: @Composable () -> Unit, onClick: () -> Unit) {
    Surface(
        modifier = modifier.height(72.sdp()).clickable(onClick = onClick),
        shape = RoundedCornerShape(10.sdp()),
        color = Color(0xFFF9FAFB),
        border = BorderStroke(1.sdp(), Color(0xFFD7DBE2))
    ) {
        Row(modifier = Modifier.padding(horizontal = 18.sdp()), horizontalArrangement = Arrangement.spacedBy(12.sdp()), verticalAlignment = Alignment.CenterVertically) {
            icon()
            // Placeholder text such as "DD/MM/YYYY" is shown in a muted color
            Text(text = value, color = if (value.contains("YYYY")) Color(0xFF99A1AF) else Color(0xFF19191C), fontSize = 20.ssp(), fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * The text is split on the first " - " only (limit 2); any later dashes stay in the end side. A
 * double-spaced separator is narrowed first so it splits the same way. Each side is split on
 * spaces with blanks dropped: token 0 is the date, token 1 the time, and any further tokens are
 * ignored. Missing parts fall back to defaults: "d1 t1 - d2" gives d1, t1, d2 and "23:59". An
 * empty string gives both date placeholders with "00:00" and "23:59".
 */
private fun parseStoreOrderDateRange(rawText: String): StoreOrderDateRangeInput {
    val sides = rawText.replace("  -  ", " - ").split(" - ", limit = 2)
    val start = sides.getOrNull(0).orEmpty().trim().split(" ").filter { it.isNotBlank() }
    val end = sides.getOrNull(1).orEmpty().trim().split(" ").filter { it.isNotBlank() }
    return StoreOrderDateRangeInput(
        startDate = start.getOrNull(0).orEmpty().ifBlank { "DD/MM/YYYY" },
        startTime = start.getOrNull(1).orEmpty().ifBlank { "00:00" },
        endDate = end.getOrNull(0).orEmpty().ifBlank { "DD/MM/YYYY" },
        endTime = end.getOrNull(1).orEmpty().ifBlank { "23:59" },
    )
}

/**
 * The calendar starts at the current instant in the shop time zone. Today's date is captured as
 * the end before the calendar is moved back daysBack days for the start. Calendar.add carries
 * across month and year boundaries. For a singleDay preset the end date is replaced by the start
 * date. So daysBack 1 with singleDay covers only the previous day, and daysBack 6 without it
 * covers seven days ending today. Times always span the whole day.
 */
private fun buildQuickStoreOrderDateRange(range: StoreOrderQuickRange): StoreOrderDateRangeInput {
    val calendar = Calendar.getInstance(CoreTimeManager.currentShopTimeZone())
    val endDate = CoreTimeManager.formatShopDateTime(calendar.timeInMillis, STORE_ORDER_DATE_PATTERN)
    calendar.add(Calendar.DAY_OF_MONTH, -range.daysBack)
    val startDate = CoreTimeManager.formatShopDateTime(calendar.timeInMillis, STORE_ORDER_DATE_PATTERN)
    return StoreOrderDateRangeInput(
        startDate = startDate,
        startTime = "00:00",
        endDate = if (range.singleDay) startDate else endDate,
        endTime = "23:59",
    )
}

/**
 * Blank fields are replaced with the same defaults the parser uses. The joined string therefore
 * always has the form "date time - date time" before it is normalised for the time type.
 * Unselected dates reach validation as the placeholder text.
 */
private fun formatStoreOrderDateRange(
    startDate: String,
    startTime: String,
    endDate: String,
    endTime: String,
    timeType: StoreOrderTimeType,
): String {
    val start = "${startDate.ifBlank { "DD/MM/YYYY" }} ${startTime.ifBlank { "00:00" }}"
    val end = "${endDate.ifBlank { "DD/MM/YYYY" }} ${endTime.ifBlank { "23:59" }}"
    return formatStoreOrderDateRangeForTimeType("$start - $end", timeType)
}

/**
 * With an empty initial range and BUSINESS_DATE, this preview shows placeholder dates and no time
 * fields.
 */
@Preview
@Composable
private fun StoreOrderDateRangeDialogPreview() {
    OrderSystemTheme {
        StoreOrderDateRangeDialog(
            title = "日期",
            timeType = StoreOrderTimeType.BUSINESS_DATE,
            onDismiss = {},
            onConfirm = {},
        )
    }
}

/**
 * Uses the same time type and empty range as the preview above; only the title differs.
 */
@Preview
@Composable
private fun StoreOrderBusinessDateRangeDialogPreview() {
    OrderSystemTheme {
        StoreOrderDateRangeDialog(
            title = "营业日期列表",
            timeType = StoreOrderTimeType.BUSINESS_DATE,
            onDismiss = {},
            onConfirm = {},
        )
    }
}

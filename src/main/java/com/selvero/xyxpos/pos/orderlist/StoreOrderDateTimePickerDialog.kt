/*
 * Shows modal wheel pickers for a day/month/year date and an hour:minute time, and returns the
 * choice as a zero-padded string. The date dialog parses its initial string in the shop time zone
 * and clamps it to a window from three years before today's midnight up to today's midnight. It
 * then keeps year, month and day as separate int states. Every date wheel change goes through
 * applySelectedDate, which clamps month and day, so the month and day lists stay consistent with
 * each other. Both dialogs share one frame with Cancel and OK buttons. Both use
 * StoreOrderPickerWheel, a snapping LazyColumn that reports the value that settles in its middle
 * row.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.flow.filter

/**
 * Parse pattern for initialDate. The confirm output uses the same day/month/year order with
 * "%02d/%02d/%04d", so a confirmed string parses back to the same date.
 */
private const val STORE_ORDER_PICKER_DATE_PATTERN = "dd/MM/yyyy"

/**
 * Years the date picker reaches back from today. If today's year is Y, the year wheel lists Y-3
 * through Y, four entries.
 */
private const val STORE_ORDER_YEAR_RANGE = 3

@Composable
fun StoreOrderDatePickerDialog(
    title: String,
    initialDate: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Remembered with no key, so the upper bound stays fixed while the dialog is open, even across
    // midnight.
    val today = remember { storeOrderTodayCalendar() }
    // Cloned so that subtracting years leaves today untouched; both calendars are used as bounds
    // below.
    val minDate = remember {
        (today.clone() as Calendar).apply {
            add(Calendar.YEAR, -STORE_ORDER_YEAR_RANGE)
        }
    }
    // An unparseable string yields the current time, which lies after today's midnight and is
    // clamped back to today.
    val initialCalendar = remember(initialDate) {
        initialDate.toStoreOrderCalendar().coerceToStoreOrderDateRange(minDate, today)
    }
    // Keyed on initialDate so a new initial string from the caller resets the selection instead of
    // keeping stale picks.
    var selectedYear by remember(initialDate) {
        mutableIntStateOf(initialCalendar.get(Calendar.YEAR))
    }
    var selectedMonth by remember(initialDate) {
        // Calendar.MONTH is zero-based; every month value in this file is 1..12.
        mutableIntStateOf(initialCalendar.get(Calendar.MONTH) + 1)
    }
    var selectedDay by remember(initialDate) {
        mutableIntStateOf(initialCalendar.get(Calendar.DAY_OF_MONTH))
    }
    val years = remember {
        (minDate.get(Calendar.YEAR)..today.get(Calendar.YEAR)).toList()
    }
    // The month list shrinks only in the boundary years: it starts at minDate's month in the
    // oldest year and ends at the current month in this year.
    val months = remember(selectedYear) {
        storeOrderMonthValues(selectedYear, minDate, today)
    }
    // Depends on both year and month because day counts vary by month and leap year, and the
    // boundary months are trimmed.
    val days = remember(selectedYear, selectedMonth) {
        storeOrderDayValues(selectedYear, selectedMonth, minDate, today)
    }
    // Clamps month to the allowed months of the new year, then day to that month's allowed days,
    // in that order. For example, day 31 in month 3 followed by picking month 4 gives days 1..30,
    // so the day becomes 30. Without this, a nonexistent date or one outside the window could be
    // confirmed.
    val applySelectedDate: (Int, Int, Int) -> Unit = { year, month, day ->
        val normalizedMonths = storeOrderMonthValues(year, minDate, today)
        val normalizedMonth = month.coerceIn(normalizedMonths.first(), normalizedMonths.last())
        val normalizedDays = storeOrderDayValues(year, normalizedMonth, minDate, today)
        selectedYear = year
        selectedMonth = normalizedMonth
        selectedDay = day.coerceIn(normalizedDays.first(), normalizedDays.last())
    }

    AutoSizeDialog(onDismiss = onDismiss) {
        // OK formats the current state, e.g. day 5 and month 3 become "05/03/" followed by the
        // four-digit year.
        StoreOrderPickerDialogContent(
            title = title,
            dialogWidth = 980,
            onDismiss = onDismiss,
            onConfirm = {
                onConfirm(
                    String.format(
                        Locale.US,
                        "%02d/%02d/%04d",
                        selectedDay,
                        selectedMonth,
                        selectedYear
                    )
                )
            }
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.sdp()),
                verticalAlignment = Alignment.Top
            ) {
                // The year wheel takes a 1.4 share of the row width against 1 for each of the
                // other two wheels.
                StoreOrderPickerWheel(
                    label = "",
                    values = years,
                    selectedValue = selectedYear,
                    onSelect = {
                        applySelectedDate(it, selectedMonth, selectedDay)
                    },
                    modifier = Modifier.weight(1.4f),
                    showLabel = false
                )
                // Each wheel passes the other two current values, so applySelectedDate always sees
                // a full date.
                StoreOrderPickerWheel(
                    label = "",
                    values = months,
                    selectedValue = selectedMonth,
                    onSelect = {
                        applySelectedDate(selectedYear, it, selectedDay)
                    },
                    modifier = Modifier.weight(1f),
                    showLabel = false,
                    format = { value -> String.format(Locale.US, "%02d", value) }
                )
                StoreOrderPickerWheel(
                    label = "",
                    values = days,
                    selectedValue = selectedDay,
                    onSelect = {
                        applySelectedDate(selectedYear, selectedMonth, it)
                    },
                    modifier = Modifier.weight(1f),
                    showLabel = false,
                    format = { value -> String.format(Locale.US, "%02d", value) }
                )
            }
        }
    }
}

/**
 * Any hour/minute pair is valid, so the wheels write their state directly with no normalization
 * step.
 */
@Composable
fun StoreOrderTimePickerDialog(
    title: String,
    initialTime: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    val initialParts = remember(initialTime) { initialTime.toStoreOrderTimeParts() }
    var selectedHour by remember(initialTime) { mutableIntStateOf(initialParts.first) }
    var selectedMinute by remember(initialTime) { mutableIntStateOf(initialParts.second) }

    AutoSizeDialog(onDismiss = onDismiss) {
        // OK emits hour and minute zero-padded, e.g. 9 and 5 give "09:05".
        StoreOrderPickerDialogContent(
            title = title,
            dialogWidth = 760,
            onDismiss = onDismiss,
            onConfirm = {
                onConfirm(String.format(Locale.US, "%02d:%02d", selectedHour, selectedMinute))
            }
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.sdp()),
                verticalAlignment = Alignment.Top
            ) {
                StoreOrderPickerWheel(
                    label = "HH",
                    values = (0..23).toList(),
                    selectedValue = selectedHour,
                    onSelect = { selectedHour = it },
                    modifier = Modifier.weight(1f),
                    highlighted = false,
                    format = { value -> String.format(Locale.US, "%02d", value) }
                )
                StoreOrderPickerWheel(
                    label = "mm",
                    values = (0..59).toList(),
                    selectedValue = selectedMinute,
                    onSelect = { selectedMinute = it },
                    modifier = Modifier.weight(1f),
                    highlighted = false,
                    format = { value -> String.format(Locale.US, "%02d", value) }
                )
            }
        }
    }
}

/**
 * Shared dialog frame: fixed 520 dp height on a white background, with the width set by the caller
 * (980 for date, 760 for time). OK only invokes onConfirm, so closing after a confirm is left to
 * the caller's callback.
 */
@Composable
internal fun StoreOrderPickerDialogContent(
    title: String,
    dialogWidth: Int,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit
) {
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            widthDp = dialogWidth.toFloat(),
            heightDp = 520f,
            cornerRadiusDp = 10f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        // The header close button is hidden, so Cancel is the explicit way out of the frame.
        CoreDialogScaffold(
            title = title,
            onClose = onDismiss,
            showCloseButton = false,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(18.sdp()),
                    verticalAlignment = Alignment.Top
                ) {
                    StoreOrderPickerActionButton(
                        label = stringResource(R.string.core_common_cancel),
                        primary = false,
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    )
                    StoreOrderPickerActionButton(
                        label = stringResource(R.string.core_common_ok),
                        primary = true,
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f)
                    )
                }
            },
            horizontalPadding = 38.dp
        ) {
            content()
        }
    }
}

/**
 * Three 78-sdp rows fill a 234-sdp viewport. The list has 78 sdp of vertical content padding, so
 * the first visible item sits in the middle row behind the highlight. This holds for the first and
 * last values too. selectedValue drives styling and scrolling; a scroll gesture or tap reports a
 * new value through onSelect.
 */
@Composable
internal fun StoreOrderPickerWheel(
    label: String,
    values: List<Int>,
    selectedValue: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = true,
    showLabel: Boolean = true,
    format: (Int) -> String = { it.toString() }
) {
    // A value missing from the list gives indexOf -1, which becomes index 0.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = values.indexOf(selectedValue).coerceAtLeast(0)
    )
    val itemHeight = 78.sdp()
    // Pixels are needed because firstVisibleItemScrollOffset, compared below, is in pixels.
    val itemHeightPx = with(LocalDensity.current) { itemHeight.roundToPx() }

    // Scrolls to a selection changed from outside, such as a clamped day or a tapped row. It skips
    // this while the user is still scrolling so it does not fight the gesture.
    CoreLaunchedEffect(values, selectedValue) {
        val selectedIndex = values.indexOf(selectedValue)
        if (selectedIndex >= 0 && !listState.isScrollInProgress) {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    // Lets the long-running collector below read the latest selection without restarting the
    // effect on every change.
    val currentSelectedValue by rememberUpdatedState(selectedValue)

    // Once scrolling stops, snap to the item nearest the center and report it.
    CoreLaunchedEffect(listState, values, itemHeightPx) {
        // Emits on every change of isScrollInProgress, plus its initial false, so the wheel also
        // snaps once when the effect starts.
        snapshotFlow { listState.isScrollInProgress }
            .filter { !it }
            .collectIsolated {
                // Rounds to the row nearest the middle. With itemHeightPx 200, an offset of 120
                // moves to the next index and 80 stays on the current one; the result is clamped
                // to the list bounds.
                val centeredIndex = (
                        listState.firstVisibleItemIndex +
                                if (listState.firstVisibleItemScrollOffset > itemHeightPx / 2) 1 else 0
                        ).coerceIn(0, values.lastIndex)
                // This snap is itself a scroll, so the collector fires again when it ends. By then
                // the offset is 0 and the index is the same, so the check below suppresses a
                // second report.
                listState.animateScrollToItem(centeredIndex)
                values.getOrNull(centeredIndex)
                    ?.takeIf { it != currentSelectedValue }
                    ?.let(onSelect)
            }
    }

    // Places the optional label above the wheel box.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both branches render the same label text and style.
        if (showLabel && highlighted) {
            Text(
                text = label,
                color = Color(0xFF6A7282),
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Medium
            )
        } else if (showLabel) {
            Text(
                text = label,
                color = Color(0xFF6A7282),
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Medium
            )
        }
        // The box height equals three rows, which fixes where the middle row falls.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(234.sdp()),
            contentAlignment = Alignment.Center
        ) {
            // Drawn before the LazyColumn, so the highlight sits behind the list, centered on the
            // middle row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(78.sdp())
                    .background(Color(0xFFFFF4EC), RoundedCornerShape(10.sdp()))
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(vertical = 78.sdp()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Values are used as keys, so they must be distinct; every list passed in this
                // file is an integer range.
                items(
                    values,
                    key = { value -> value }
                ) { value ->
                    val selected = value == selectedValue
                    // A tap reports the value immediately. The parent updates its state, and the
                    // effect above then animates the row to the middle.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(78.sdp())
                            .clickable { onSelect(value) },
                        contentAlignment = Alignment.Center
                    ) {
                        // Styling follows selectedValue, not scroll position, so a row stays
                        // unstyled until the parent accepts it.
                        Text(
                            text = format(value),
                            color = if (selected) Color(0xFF24282E) else Color(0xFF8C939B),
                            fontSize = if (selected) 44.ssp() else 32.ssp(),
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/**
 * The primary button fills and borders with the primary container color; the secondary one uses
 * the secondary container with an outline border.
 */
@Composable
private fun StoreOrderPickerActionButton(
    label: String,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    val shape = CoreButtonTokens.pillShape
    val background = if (primary) {
        CoreButtonTokens.primaryContainer
    } else {
        CoreButtonTokens.secondaryContainer
    }
    val content = if (primary) {
        CoreButtonTokens.primaryContent
    } else {
        CoreButtonTokens.secondaryContent
    }
    Surface(
        modifier = modifier
            .height(68.sdp())
            .clickable(onClick = onClick),
        shape = shape,
        color = background,
        border = BorderStroke(
            width = 1f.sdp(),
            color = if (primary) CoreButtonTokens.primaryContainer else CoreButtonTokens.outline
        )
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = label,
                color = content,
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Parses with the single date pattern in the shop time zone. If parsing fails the calendar keeps
 * the current time in that zone, which the caller then clamps.
 */
private fun String.toStoreOrderCalendar(): Calendar {
    val patterns = listOf(STORE_ORDER_PICKER_DATE_PATTERN)
    val parsedDate = CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        this,
        patterns,
        CoreTimeManager.currentShopTimeZone(),
        Locale.US,
        false,
        true
    )
    return Calendar.getInstance(CoreTimeManager.currentShopTimeZone()).apply {
        parsedDate?.let { time = it }
    }
}

/**
 * Works on a clone so the receiver is unchanged, and clamps on epoch millis, e.g. anything earlier
 * than minDate becomes exactly minDate.
 */
private fun Calendar.coerceToStoreOrderDateRange(minDate: Calendar, maxDate: Calendar): Calendar {
    return (clone() as Calendar).apply {
        timeInMillis = timeInMillis.coerceIn(minDate.timeInMillis, maxDate.timeInMillis)
    }
}

/**
 * Midnight today in the shop time zone; it is both the latest selectable date and the anchor for
 * minDate.
 */
private fun storeOrderTodayCalendar(): Calendar {
    return Calendar.getInstance(CoreTimeManager.currentShopTimeZone()).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}

/**
 * If minDate falls in month 5 of the oldest year, that year yields 5..12, middle years yield
 * 1..12, and the current year yields 1 through the current month.
 */
private fun storeOrderMonthValues(year: Int, minDate: Calendar, maxDate: Calendar): List<Int> {
    val startMonth = if (year == minDate.get(Calendar.YEAR)) {
        minDate.get(Calendar.MONTH) + 1
    } else {
        1
    }
    val endMonth = if (year == maxDate.get(Calendar.YEAR)) {
        maxDate.get(Calendar.MONTH) + 1
    } else {
        12
    }
    return (startMonth..endMonth).toList()
}

/**
 * The start is trimmed only in minDate's exact year and month and the end only in today's year and
 * month; otherwise the list runs 1 to the month's length.
 */
private fun storeOrderDayValues(
    year: Int,
    month: Int,
    minDate: Calendar,
    maxDate: Calendar
): List<Int> {
    val startDay = if (
        year == minDate.get(Calendar.YEAR) &&
        month == minDate.get(Calendar.MONTH) + 1
    ) {
        minDate.get(Calendar.DAY_OF_MONTH)
    } else {
        1
    }
    val endDay = if (
        year == maxDate.get(Calendar.YEAR) &&
        month == maxDate.get(Calendar.MONTH) + 1
    ) {
        maxDate.get(Calendar.DAY_OF_MONTH)
    } else {
        storeOrderMaxDay(year, month)
    }
    return (startDay..endDay).toList()
}

/**
 * "9:30" gives (9, 30), "25:70" clamps to (23, 59), and "abc" gives (0, 0). "09:30:15" keeps
 * "30:15" as the minute part, which fails to parse and becomes 0.
 */
private fun String.toStoreOrderTimeParts(): Pair<Int, Int> {
    val parts = split(":", limit = 2)
    val hour = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 0
    val minute = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
    return hour to minute
}

/**
 * Day 1 is set before the month length is read so that a current day such as 31 cannot roll the
 * month forward. getActualMaximum then accounts for leap years, e.g. 29 for month 2 of a leap
 * year.
 */
private fun storeOrderMaxDay(year: Int, month: Int): Int {
    val calendar = Calendar.getInstance(CoreTimeManager.currentShopTimeZone()).apply {
        set(Calendar.YEAR, year)
        set(Calendar.MONTH, month - 1)
        set(Calendar.DAY_OF_MONTH, 1)
    }
    return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
}

/**
 * Preview with an initial date that is likely outside the window, so it shows the clamped result.
 */
@Preview(showBackground = true)
@Composable
private fun StoreOrderDatePickerDialogPreview() {
    OrderSystemTheme {
        StoreOrderDatePickerDialog(
            title = "Select date",
            initialDate = "01/01/2024",
            onDismiss = {},
            onConfirm = {}
        )
    }
}

/**
 * Preview of the time dialog starting at 09:30.
 */
@Preview(showBackground = true)
@Composable
private fun StoreOrderTimePickerDialogPreview() {
    OrderSystemTheme {
        StoreOrderTimePickerDialog(
            title = "Select time",
            initialTime = "09:30",
            onDismiss = {},
            onConfirm = {}
        )
    }
}

/*
 * Shows a dialog where the user picks a begin date and an end date, each on three scrolling wheels
 * for year, month and day, and returns both as yyyy-MM-dd strings. The caller's initial strings
 * are parsed into year, month and day state. If a string doesn't parse or is out of range, that
 * side falls back to today in the shop time zone. Each day wheel is sized from its chosen year and
 * month, and the day is lowered whenever that maximum shrinks. Each wheel snaps to the item in its
 * highlight band when scrolling stops and reports the value through onSelect, which writes the
 * dialog's state. On OK the end date is capped to today before both dates go to onConfirm.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.pos.R

import kotlinx.coroutines.flow.filter

import java.util.Calendar
import java.util.Locale

/**
 * Lowest year offered by every year wheel and accepted by parseDateParts.
 */
private const val DATE_RANGE_START_YEAR = 2020

/**
 * Reads the current year in the shop's time zone rather than the device default, so the begin year
 * wheel ends at the shop's year. It is called on each recomposition that builds that wheel.
 */
private fun getDateRangeEndYear(): Int {
    return Calendar.getInstance(CoreTimeManager.currentShopTimeZone())
        .get(Calendar.YEAR)
}

/**
 * All picker state lives here. The remember keys mean a new initialBeginDate or initialEndDate
 * string resets that side's year, month and day. Recompositions with the same strings keep the
 * user's wheel choices.
 */
@Composable
fun MemberTransactionDateRangePickerDialog(
    initialBeginDate: String,
    initialEndDate: String,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    // Computed on every recomposition, but only read when a remember block below runs, which is on
    // first composition or after its key string changes.
    val fallback = currentDateParts()
    // Input that parseDateParts rejects, such as a February 30 or a year past the current one,
    // yields null, so this side opens on today.
    val beginParts = remember(initialBeginDate) { parseDateParts(initialBeginDate) ?: fallback }
    val endParts = remember(initialEndDate) { parseDateParts(initialEndDate) ?: fallback }

    // Keyed on the same string as beginParts, so these three reset together and always start from
    // one parsed or fallback date.
    var beginYear by remember(initialBeginDate) { mutableIntStateOf(beginParts.year) }
    var beginMonth by remember(initialBeginDate) { mutableIntStateOf(beginParts.month) }
    var beginDay by remember(initialBeginDate) { mutableIntStateOf(beginParts.day) }

    var endYear by remember(initialEndDate) { mutableIntStateOf(endParts.year) }
    var endMonth by remember(initialEndDate) { mutableIntStateOf(endParts.month) }
    var endDay by remember(initialEndDate) { mutableIntStateOf(endParts.day) }

    // Recomputed only when year or month changes; for example 2024 and 2 give 29, while 2023 and 2
    // give 28.
    val beginMaxDay = remember(beginYear, beginMonth) {
        maxDayOfMonth(beginYear, beginMonth)
    }
    val endMaxDay = remember(endYear, endMonth) {
        maxDayOfMonth(endYear, endMonth)
    }

    // Changing month or year can leave the day past the new maximum. For example, day 31 followed
    // by month 4 gives beginMaxDay 30, and this block lowers beginDay to 30 so it stays inside the
    // day wheel's 1..beginMaxDay list. A day at or below the maximum is left alone.
    CoreLaunchedEffect(beginMaxDay) {
        if (beginDay > beginMaxDay) {
            beginDay = beginMaxDay
        }
    }

    // Same clamp for the end date, driven by endMaxDay.
    CoreLaunchedEffect(endMaxDay) {
        if (endDay > endMaxDay) {
            endDay = endMaxDay
        }
    }

    // The end date is limited to today
    val today = remember { currentDateParts() }

    AutoSizeDialog(onDismiss = onDismiss) {
        // Sizes are dp values passed as floats: 620 by 900 in portrait and 780 by 520 in
        // landscape, matching the stacked and side-by-side layouts chosen below.
        val dialogWidth = if (LocalComposeWindowMetrics.current.isPortrait) 620f else 780f
        val dialogHeight = if (LocalComposeWindowMetrics.current.isPortrait) 900f else 520f
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                dismissOnBackPress = true,
                widthDp = dialogWidth,
                heightDp = dialogHeight,
                cornerRadiusDp = 18f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            // scrollable is false, so scrolling is left to the wheels' own lists. The actions slot
            // holds Cancel and OK at equal weight.
            CoreDialogScaffold(
                title = stringResource(R.string.pos_select_date_range),
                onClose = onDismiss,
                scrollable = false,
                horizontalPadding = 20.sdp,
                actions = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.sdp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel only calls onDismiss, so nothing picked is reported.
                        DateRangeActionButton(
                            text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                            isPrimary = false,
                            modifier = Modifier.weight(1f),
                            onClick = onDismiss,
                        )
                        // OK compares the end date to today field by field: year first, then
                        // month, then day. If today is the 10th and the end is the 12th of the
                        // same month and year, isEndInFuture is true and all three fields are
                        // replaced by today's. The begin date is passed through as chosen, and
                        // both dates go out through formatDate.
                        DateRangeActionButton(
                            text = stringResource(com.selvero.xyxpos.core.R.string.core_common_ok),
                            isPrimary = true,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                var finalEndYear = endYear
                                var finalEndMonth = endMonth
                                var finalEndDay = endDay

                                val isEndInFuture =
                                    (finalEndYear > today.year) || (finalEndYear == today.year && finalEndMonth > today.month) || (finalEndYear == today.year && finalEndMonth == today.month && finalEndDay > today.day)

                                if (isEndInFuture) {
                                    // If end date is in future, cap it to today
                                    finalEndYear = today.year
                                    finalEndMonth = today.month
                                    finalEndDay = today.day
                                }

                                onConfirm(
                                    formatDate(beginYear, beginMonth, beginDay),
                                    formatDate(finalEndYear, finalEndMonth, finalEndDay),
                                )
                            }
                        )
                    }
                },
            ) {
                // Portrait stacks the begin and end pickers vertically; landscape puts them side
                // by side with a thin divider between them.
                val isPortrait =
                    LocalComposeWindowMetrics.current.isPortrait

                if (isPortrait) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.sdp),
                        verticalArrangement = Arrangement.spacedBy(16.sdp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = stringResource(R.string.pos_start_date),
                                color = Color(0xFF4B5563),
                                fontSize = 24.ssp,
                                fontWeight = FontWeight.Medium,
                            )

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.sdp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Begin years run from 2020 to the shop's current year, so the
                                // begin date can't start in a later year. The month and day wheels
                                // are not limited against today.
                                WheelColumn(
                                    title = stringResource(R.string.pos_year),
                                    values = (DATE_RANGE_START_YEAR..getDateRangeEndYear()).toList(), // Prevent starting with future year
                                    selectedValue = beginYear,
                                    onSelect = { beginYear = it },
                                    modifier = Modifier.weight(1f),
                                )
                                WheelColumn(
                                    title = stringResource(R.string.pos_month),
                                    values = (1..12).toList(),
                                    selectedValue = beginMonth,
                                    onSelect = { beginMonth = it },
                                    modifier = Modifier.weight(1f),
                                )
                                // This list shrinks and grows with beginMaxDay, which is why
                                // beginDay is clamped above.
                                WheelColumn(
                                    title = stringResource(R.string.pos_day),
                                    values = (1..beginMaxDay).toList(),
                                    selectedValue = beginDay,
                                    onSelect = { beginDay = it },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }

                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = stringResource(R.string.pos_end_date),
                                color = Color(0xFF4B5563),
                                fontSize = 24.ssp,
                                fontWeight = FontWeight.Medium,
                            )

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.sdp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // End years stop at today.year, which was captured once when the
                                // dialog first composed. Month and day can still pass today; the
                                // OK handler corrects that.
                                WheelColumn(
                                    title = stringResource(R.string.pos_year),
                                    values = (DATE_RANGE_START_YEAR..today.year).toList(),
                                    selectedValue = endYear,
                                    onSelect = { endYear = it },
                                    modifier = Modifier.weight(1f),
                                )
                                WheelColumn(
                                    title = stringResource(R.string.pos_month),
                                    values = (1..12).toList(),
                                    selectedValue = endMonth,
                                    onSelect = { endMonth = it },
                                    modifier = Modifier.weight(1f),
                                )
                                WheelColumn(
                                    title = stringResource(R.string.pos_day),
                                    values = (1..endMaxDay).toList(),
                                    selectedValue = endDay,
                                    onSelect = { endDay = it },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                } else {
                    // In landscape each date column takes equal weight, and the wheels bind to the
                    // same state variables as in the portrait branch.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.sdp),
                        horizontalArrangement = Arrangement.spacedBy(16.sdp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Start date
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = stringResource(R.string.pos_start_date),
                                color = Color(0xFF4B5563),
                                fontSize = 24.ssp,
                                fontWeight = FontWeight.Medium,
                            )

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.sdp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                WheelColumn(
                                    title = stringResource(R.string.pos_year),
                                    values = (DATE_RANGE_START_YEAR..getDateRangeEndYear()).toList(), // Prevent starting with future year
                                    selectedValue = beginYear,
                                    onSelect = { beginYear = it },
                                    modifier = Modifier.weight(1f),
                                )
                                WheelColumn(
                                    title = stringResource(R.string.pos_month),
                                    values = (1..12).toList(),
                                    selectedValue = beginMonth,
                                    onSelect = { beginMonth = it },
                                    modifier = Modifier.weight(1f),
                                )
                                WheelColumn(
                                    title = stringResource(R.string.pos_day),
                                    values = (1..beginMaxDay).toList(),
                                    selectedValue = beginDay,
                                    onSelect = { beginDay = it },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }

                        // A vertical divider 1 wide and 100 tall. The 40 of vertical padding
                        // pushes it down beside the wheels rather than the titles.
                        Box(
                            modifier = Modifier
                                .padding(
                                    horizontal = 0.dp,
                                    vertical = 40.sdp
                                )
                                .width(1.sdp)
                                .height(100.sdp)
                                .background(Color(0xFFE4E4E4))
                        )
                        // End date
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.pos_end_date),
                                color = Color(0xFF4B5563),
                                fontSize = 24.ssp,
                                fontWeight = FontWeight.Medium,
                            )

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.sdp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                WheelColumn(
                                    title = stringResource(R.string.pos_year),
                                    values = (DATE_RANGE_START_YEAR..today.year).toList(),
                                    selectedValue = endYear,
                                    onSelect = { endYear = it },
                                    modifier = Modifier.weight(1f),
                                )
                                WheelColumn(
                                    title = stringResource(R.string.pos_month),
                                    values = (1..12).toList(),
                                    selectedValue = endMonth,
                                    onSelect = { endMonth = it },
                                    modifier = Modifier.weight(1f),
                                )
                                WheelColumn(
                                    title = stringResource(R.string.pos_day),
                                    values = (1..endMaxDay).toList(),
                                    selectedValue = endDay,
                                    onSelect = { endDay = it },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }

                    }
                }


            }
        }
    }
}

/**
 * Draws a clickable pill. The primary style gets the primary fill with a transparent border; the
 * secondary style gets the secondary fill with an outline. The text colour follows the same
 * choice.
 */
@Composable
private fun DateRangeActionButton(
    text: String,
    isPrimary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(72.sdp)
            .clip(CoreButtonTokens.pillShape)
            .background(
                color = if (isPrimary) {
                    CoreButtonTokens.primaryContainer
                } else {
                    CoreButtonTokens.secondaryContainer
                },
                shape = CoreButtonTokens.pillShape
            )
            .border(
                1f.sdp,
                color = if (isPrimary) {
                    Color.Transparent
                } else {
                    CoreButtonTokens.outline
                },
                shape = CoreButtonTokens.pillShape
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = if (isPrimary) {
                CoreButtonTokens.primaryContent
            } else {
                CoreButtonTokens.secondaryContent
            },
            fontSize = 24.ssp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Shows one scrollable column of integers with a fixed highlight band in the middle. The caller
 * owns the selected value, and this composable only reports changes through onSelect, either on a
 * tap or when scrolling settles.
 */
@Composable
private fun WheelColumn(
    title: String,
    values: List<Int>,
    selectedValue: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val itemHeight = 46.sdp
    // A selected value missing from values gives index -1, which is coerced to 0, so the list
    // opens at its top item.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = values.indexOf(selectedValue).coerceAtLeast(0)
    )

    // Scroll to the selected value whenever it or the values change
    CoreLaunchedEffect(values, selectedValue) {
        // Runs again when the caller changes the selection or the list, for example after a day
        // clamp or a change in month length, and jumps there without animation. A value not found
        // in the list is ignored, and the list stays where it is.
        val index = values.indexOf(selectedValue)
        if (index >= 0) {
            listState.scrollToItem(index)
        }
    }

    // Converted to pixels because firstVisibleItemScrollOffset is reported in pixels.
    val itemHeightPx = with(LocalDensity.current) { itemHeight.roundToPx() }
    // The snapping collector below is keyed only on listState, values and itemHeightPx, so it
    // would otherwise keep the selectedValue from when it started. This keeps its comparison on
    // the latest value.
    val currentSelectedValue by rememberUpdatedState(selectedValue)

    // Snapping logic to automatically choose the closest value when scrolling stops
    CoreLaunchedEffect(listState, values, itemHeightPx) {
        // snapshotFlow emits each distinct value of isScrollInProgress, including the initial one.
        // The filter passes only false, which happens at the idle start and whenever a drag or
        // fling ends.
        collectIsolated(
            snapshotFlow { listState.isScrollInProgress }
                .filter { !it }
        ) {
            // scrollToItem puts an item just below the 48 of top content padding, so a 46-high
            // item spans 48 to 94 in the 140-high box, around its middle at 70. The first visible
            // item is therefore the one in the band, and an offset past half an item means the
            // next item is nearer the centre. For example, if itemHeightPx is 92 and the list
            // rests at index 4 with offset 50, centerIndex is 5.
            val firstVisibleItem = listState.firstVisibleItemIndex
            val firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset

            // Find which item is roughly in the center
            val centerIndex = firstVisibleItem + if (firstVisibleItemScrollOffset > itemHeightPx / 2) 1 else 0

            // Keeps the index inside the list, for example when the last item is partly scrolled
            // and centerIndex would equal values.size.
            val targetIndex = centerIndex.coerceIn(0, values.size - 1)

            // The animated scroll toggles isScrollInProgress itself, so the flow emits false again
            // afterwards. On that pass the item is already aligned, so no further scroll follows.
            if (listState.firstVisibleItemIndex != targetIndex) {
                listState.animateScrollToItem(targetIndex)
            }

            // Reports only when the settled value differs from the current selection, so settling
            // on the already selected item calls nothing.
            if (values.getOrNull(targetIndex) != currentSelectedValue) {
                onSelect(values[targetIndex])
            }
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.sdp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = Color(0xFF19191C),
            fontSize = 20.ssp,
            fontWeight = FontWeight.Medium,
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.sdp),
            contentAlignment = Alignment.Center,
        ) {
            // A fixed highlight band 44 high, centred in the 140-high box and drawn before the
            // list, so the numbers scroll over it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.sdp)
                    .background(Color(0xFFFFF4EC), RoundedCornerShape(10.sdp))
                    .border(1.sdp, Color(0xFFFFB17E), RoundedCornerShape(10.sdp)),
            )

            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                // Give enough padding so first and last items can reach the center
                contentPadding = PaddingValues(vertical = 48.sdp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each value is its own item key, so values must not repeat. A tap calls onSelect
                // directly, and the resulting selectedValue change scrolls the tapped item into
                // the band through the effect above.
                items(values, key = { it }) { value ->
                    val selected = value == selectedValue

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(itemHeight)
                            .clickable { onSelect(value) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Styling follows selectedValue, not the scroll position. While dragging,
                        // the emphasis stays on the last reported value until scrolling settles.
                        Text(
                            text = value.toString(),
                            color = if (selected) Color(0xFF4A4A4B) else Color(0xFFC3C3C3),
                            fontSize = if (selected) 24.ssp else 22.ssp,
                            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Calendar.MONTH is zero-based, hence the +1, so months run 1..12 as in the wheels and formatDate.
 */
private fun currentDateParts(): DateParts {
    val calendar = Calendar.getInstance(CoreTimeManager.currentShopTimeZone())
    return DateParts(
        year = calendar.get(Calendar.YEAR),
        month = calendar.get(Calendar.MONTH) + 1,
        day = calendar.get(Calendar.DAY_OF_MONTH),
    )
}

/**
 * After trimming, '/' and '.' are treated like '-', and the input needs exactly three numeric
 * parts in year, month, day order. For example, ' 2024.3.5 ' yields 2024, 3, 5, while day 29 in
 * month 2 of 2023 fails the day check and returns null.
 */
private fun parseDateParts(input: String): DateParts? {
    val parts = input.trim().replace('/', '-').replace('.', '-').split('-')
    if (parts.size != 3) return null

    val year = parts[0].toIntOrNull() ?: return null
    val month = parts[1].toIntOrNull() ?: return null
    val day = parts[2].toIntOrNull() ?: return null

    // The upper year bound is read in the shop time zone on each call, the same way
    // getDateRangeEndYear reads it.
    val maxYear = Calendar.getInstance(CoreTimeManager.currentShopTimeZone()).get(Calendar.YEAR)
    if (year !in DATE_RANGE_START_YEAR..maxYear) return null
    if (month !in 1..12) return null
    // Uses the same month-length rule as the day wheels, so any accepted date can also be shown on
    // them.
    if (day !in 1..maxDayOfMonth(year, month)) return null

    return DateParts(year = year, month = month, day = day)
}

/**
 * Months outside 1..12 fall to the else branch; the wheels, currentDateParts and parseDateParts
 * only produce 1..12.
 */
private fun maxDayOfMonth(year: Int, month: Int): Int {
    return when (month) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        2 -> if (isLeapYear(year)) 29 else 28
        else -> 31
    }
}

/**
 * Gregorian rule: 2024 is a leap year; 1900 is not, since it divides by 100 but not by 400; 2000
 * is.
 */
private fun isLeapYear(year: Int): Boolean {
    return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)
}

/**
 * Locale.US keeps the digits ASCII whatever the device locale. %04d and %02d zero-pad, so year
 * 2024, month 3 and day 5 become 2024-03-05.
 */
private fun formatDate(year: Int, month: Int, day: Int): String {
    return String.format(Locale.US, "%04d-%02d-%02d", year, month, day)
}

/**
 * Both initial strings go through parseDateParts, so when their year is later than the shop's
 * current year, both sides open on today.
 */
@Preview(widthDp = 740, heightDp = 600)
@Composable
private fun DateRangePickerDialogPreview() {
    OrderSystemTheme {
        MemberTransactionDateRangePickerDialog(
            initialBeginDate = "2026-04-19",
            initialEndDate = "2026-04-19",
            onDismiss = {},
            onConfirm = { _, _ -> },
        )
    }
}

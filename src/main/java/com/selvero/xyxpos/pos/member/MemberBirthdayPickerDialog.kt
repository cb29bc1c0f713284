/*
 * Shows a modal birthday picker with three scrolling wheels for year, month and day, and passes a
 * zero-padded "yyyy-MM-dd" string to onConfirm. The dialog parses the incoming birthday, falling
 * back to today's date in the shop time zone, and holds the three selected numbers as state. Each
 * wheel reports a new value through onSelect, either when tapped or when scrolling stops. The
 * parent then stores that value, and the wheel scrolls to centre it. Whenever the year or month
 * changes the month length, the day is clamped down so the three parts always form a real date.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.core.R as CoreR

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.flow.filter

/**
 * Bounds of the year wheel; parseMemberBirthdayParts checks the same 1900..2100 range as literals,
 * so both must change together.
 */
private const val MEMBER_BIRTHDAY_START_YEAR = 1900
private const val MEMBER_BIRTHDAY_END_YEAR = 2100

@Composable
internal fun MemberBirthdayPickerDialog(
    initialBirthday: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keyed on initialBirthday, so a new input string is reparsed. Anything unparseable or out of
    // range, such as an empty string, which splits into a single part, opens on today's date
    // instead.
    val initialParts = remember(initialBirthday) {
        parseMemberBirthdayParts(initialBirthday) ?: currentMemberBirthdayParts()
    }
    // The selections are keyed on initialParts, so a different initial birthday resets all three
    // wheels rather than keeping stale picks.
    var selectedYear by remember(initialParts) { mutableIntStateOf(initialParts.year) }
    var selectedMonth by remember(initialParts) { mutableIntStateOf(initialParts.month) }
    var selectedDay by remember(initialParts) { mutableIntStateOf(initialParts.day) }
    // Recomputed only when the year or month changes; this also changes the length of the day
    // wheel below.
    val maxDay = remember(selectedYear, selectedMonth) { memberBirthdayMaxDay(selectedYear, selectedMonth) }
    // Clamps the day after a shorter month is chosen. For example, 31 January followed by picking
    // month 2 in 2023 gives maxDay 28, so the day becomes 28.
    CoreLaunchedEffect(maxDay) {
        if (selectedDay > maxDay) selectedDay = maxDay
    }
    AutoSizeDialog(onDismiss = onDismiss) {
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                dismissOnClickOutside = true,
                widthDp = 656f,
                heightDp = 500f,
                cornerRadiusDp = 18f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            CoreDialogScaffold(
                title = stringResource(R.string.pos_select_birthday),
                onClose = onDismiss,
                showCloseButton = false,
                titleFontSize = 30f,
                horizontalPadding = 36.sdp,
                actions = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        MemberBirthdayDialogButton(
                            text = stringResource(CoreR.string.core_common_cancel),
                            primary = false,
                            modifier = Modifier.weight(1f),
                            onClick = onDismiss,
                        )
                        MemberBirthdayDialogButton(
                            text = stringResource(CoreR.string.core_common_ok),
                            primary = true,
                            modifier = Modifier.weight(1f),
                            onClick = { onConfirm(formatMemberBirthday(selectedYear, selectedMonth, selectedDay)) },
                        )
                    }
                },
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.Top,
                ) {
                    MemberBirthdayWheelColumn(
                        title = stringResource(R.string.pos_year),
                        values = (MEMBER_BIRTHDAY_START_YEAR..MEMBER_BIRTHDAY_END_YEAR).toList(),
                        selectedValue = selectedYear,
                        onSelect = { selectedYear = it },
                        modifier = Modifier.weight(1f),
                    )
                    MemberBirthdayWheelColumn(
                        title = stringResource(R.string.pos_month),
                        values = (1..12).toList(),
                        selectedValue = selectedMonth,
                        onSelect = { selectedMonth = it },
                        modifier = Modifier.weight(1f),
                    )
                    MemberBirthdayWheelColumn(
                        title = stringResource(R.string.pos_day),
                        values = (1..maxDay).toList(),
                        selectedValue = selectedDay,
                        onSelect = { selectedDay = it },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun MemberBirthdayWheelColumn(
    title: String,
    values: List<Int>,
    selectedValue: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An unmatched value gives indexOf -1, which is coerced to the top item.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = values.indexOf(selectedValue).coerceAtLeast(0),
    )
    val density = LocalDensity.current
    // The pixel height of one row, used below to decide whether a partly scrolled row counts as
    // the centred one.
    val itemHeightPx = with(density) { sdp(58).roundToPx() }
    // Lets the long-running collector compare against the newest selection without restarting
    // whenever the selection changes.
    val currentSelectedValue by rememberUpdatedState(selectedValue)

    // Aligns the selected item after any change, whether from a tap, a settled scroll or the day
    // clamp. With 58 of top padding in a 174-high box, the first visible item sits at 58..116,
    // which is the centre band. A value missing from the list, such as a day that is not yet
    // clamped, is skipped.
    CoreLaunchedEffect(values, selectedValue) {
        val targetIndex = values.indexOf(selectedValue)
        if (targetIndex >= 0) listState.scrollToItem(targetIndex)
    }
    // isScrollInProgress also reads false when collection starts, so one check runs at once; it
    // finds the already selected item and sends nothing.
    CoreLaunchedEffect(listState, values, itemHeightPx) {
        snapshotFlow { listState.isScrollInProgress }
            .filter { !it }
            .collectIsolated {
                // Once scrolling settles, the item nearest the centred selection band becomes the value.
                val offsetSteps = if (listState.firstVisibleItemScrollOffset > itemHeightPx / 2) 1 else 0
                // Rounds to the nearer row. For example, if the first visible index is 5, the
                // offset is 50 px and the row height is 86 px, then 50 > 43 picks index 6.
                // coerceIn keeps the index inside the list at the end of the scroll.
                val centeredIndex = (listState.firstVisibleItemIndex + offsetSteps).coerceIn(values.indices)
                // Skips the callback when the settled item is already selected, so alignment
                // scrolls from the effect above do not loop back into onSelect.
                if (values[centeredIndex] != currentSelectedValue) {
                    onSelect(values[centeredIndex])
                }
            }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(sdp(14)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = Color(0xFF19191C),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(174)),
            contentAlignment = Alignment.Center,
        ) {
            // The highlighted band is drawn before the LazyColumn, so the numbers scroll over it.
            // At 54 high it sits inside the 58-high centre row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sdp(54))
                    .background(Color(0xFFFFF4EC), RoundedCornerShape(sdp(12)))
                    .border(sdp(1), Color(0xFFFFB17E), RoundedCornerShape(sdp(12))),
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(vertical = sdp(58)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Values are distinct numbers, so each one serves as its own stable key.
                items(values, key = { it }) { value ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(sdp(58))
                            .clickable { onSelect(value) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = value.toString(),
                            fontSize = ssp(20),
                            fontWeight = if (value == selectedValue) FontWeight.Medium else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun MemberBirthdayDialogButton(
    text: String,
    primary: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The primary flag switches the fill, border and text colours together; the border matches the
    // fill on the primary button.
    Box(
        modifier = modifier
            .heightIn(min = sdp(72))
            .clip(CoreButtonTokens.pillShape)
            .background(if (primary) CoreButtonTokens.primaryContainer else CoreButtonTokens.secondaryContainer)
            .border(
                width = sdp(1f),
                color = if (primary) CoreButtonTokens.primaryContainer else CoreButtonTokens.outline,
                shape = CoreButtonTokens.pillShape,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            modifier = Modifier.padding(horizontal = sdp(8), vertical = sdp(10)),
            color = if (primary) CoreButtonTokens.primaryContent else CoreButtonTokens.secondaryContent,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Calendar months are zero-based, hence the +1 to match the 1..12 month wheel.
 */
private fun currentMemberBirthdayParts(): MemberBirthdayParts {
    val calendar = Calendar.getInstance(CoreTimeManager.currentShopTimeZone())
    return MemberBirthdayParts(
        year = calendar.get(Calendar.YEAR),
        month = calendar.get(Calendar.MONTH) + 1,
        day = calendar.get(Calendar.DAY_OF_MONTH),
    )
}

private fun parseMemberBirthdayParts(value: String): MemberBirthdayParts? {
    // Accepts either "-" or "." as the separator, so "1988.07.26" and "1988-7-26" both parse.
    // Spaces inside a part make toIntOrNull fail.
    val parts = value.trim().replace('.', '-').split('-')
    if (parts.size != 3) return null
    val year = parts[0].toIntOrNull() ?: return null
    val month = parts[1].toIntOrNull() ?: return null
    val day = parts[2].toIntOrNull() ?: return null
    // The month is checked before the day check calls memberBirthdayMaxDay, so an invalid date
    // such as "2023-02-29" is rejected and the dialog opens on today.
    if (year !in 1900..2100 || month !in 1..12 || day !in 1..memberBirthdayMaxDay(year, month)) return null
    return MemberBirthdayParts(year = year, month = month, day = day)
}

/**
 * Months come only from the 1..12 wheel or from parsing after the month check, so the else branch
 * is not reached from this file.
 */
private fun memberBirthdayMaxDay(year: Int, month: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    2 -> if (memberBirthdayLeapYear(year)) 29 else 28
    else -> 31
}

/**
 * Gregorian leap rule: 1900 is not a leap year and 2000 is, so February has 28 and 29 days
 * respectively.
 */
private fun memberBirthdayLeapYear(year: Int): Boolean =
    year % 4 == 0 && year % 100 != 0 || year % 400 == 0

/**
 * Locale.US keeps the digits ASCII whatever the device locale is. For example, (1988, 7, 6)
 * becomes "1988-07-06".
 */
private fun formatMemberBirthday(year: Int, month: Int, day: Int): String =
    String.format(Locale.US, "%04d-%02d-%02d", year, month, day)

@Preview(
    widthDp = 1290,
    heightDp = 768,
    showBackground = true,
    backgroundColor = 0xFFFFFFFF,
)
@Composable
private fun MemberBirthdayPickerDialogPreview() {
    OrderSystemTheme {
        // Uses a valid fixed date so the wheels open on a parsed value rather than on today.
        MemberBirthdayPickerDialog(
            initialBirthday = "1988-07-26",
            onDismiss = {},
            onConfirm = {},
        )
    }
}

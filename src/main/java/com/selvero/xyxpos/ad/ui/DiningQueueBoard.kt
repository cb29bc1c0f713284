/*
 * Draws a dining queue display from a DiningQueueBoardView: waiting numbers grouped by group on
 * one side, called parties on the other, and a reminder card for the current call.
 * DiningQueueBoard picks the board's language and provides a localized context, configuration and
 * layout direction to everything below it. It then chooses a stacked layout or a side-by-side
 * layout. Both layouts reuse WaitingContent and CalledContent, which measure their space with
 * BoxWithConstraints, work out slot counts, pick a rotating page and size text through
 * diningQueueFit. Every string is drawn by BoardText.
 */
package com.selvero.xyxpos.ad.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardGroup
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardParty
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.pickup.PickupLanguageContext
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle
import com.selvero.xyxpos.core.ui.pickup.pickupNumberFont
import com.selvero.xyxpos.core.ui.pickup.pickupOrange

private val BoardDark = Color(0xFF1F1F1F)
private val BoardWarm = Color(0xFFFCEAD5)
private val BoardMuted = Color(0xFF828487)
private val WaitingCountColor = Color(0xFFADADAD)
/**
 * Warm tint at the top that turns white at about 22% of the height and stays white below it; it
 * backs the called column, the stacked called section and the reminder card.
 */
private val CalledBackground = Brush.verticalGradient(
    0f to BoardWarm,
    0.21927f to Color.White,
    1f to Color.White,
)

/** 叫号信息屏：分栏展示等待与叫号队列，叫号时叠加提醒浮层。 */
@Composable
fun DiningQueueBoard(
    board: DiningQueueBoardView,
    call: DiningQueueBoardCall?,
    modifier: Modifier = Modifier,
) {
    val base = LocalContext.current
    val configuration = LocalConfiguration.current
    // Matches the configured language string against each supported language's enum name; when
    // nothing matches, the board falls back to English.
    val language = AppLanguage.supportedLanguages.firstOrNull { it.name == board.config.language }
        ?: AppLanguage.ENGLISH
    // Keyed on the base context, the configuration and the language, so the localized context is
    // rebuilt when any of them changes, for example after a rotation delivers a new configuration.
    val context = remember(base, configuration, language) {
        PickupLanguageContext.create(base, language)
    }
    // Read from the localized context so that stringResource calls below resolve in the board's
    // language rather than the device's.
    val languageConfiguration = context.resources.configuration
    // 非全屏布局使用更紧凑的尺寸
    val compact = board.config.layout != PickupLayout.FULL
    val portrait = isPortraitWindow()
    // Layout direction follows the localized configuration, so an RTL board language mirrors every
    // Row and Start alignment below.
    CompositionLocalProvider(
        LocalContext provides context,
        LocalConfiguration provides languageConfiguration,
        LocalLayoutDirection provides if (languageConfiguration.layoutDirection == android.util.LayoutDirection.RTL)
            LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        Box(
            modifier
                .fillMaxSize()
                .testTag("dining-board-${board.config.layout.name}"),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only a portrait window with the FULL layout stacks the sections; a compact layout in
            // portrait stays side by side and uses portrait sizes.
            if (portrait && !compact) {
                StackedQueueBoard(board)
            } else {
                SideBySideQueueBoard(
                    view = board,
                    compact = compact,
                    portrait = portrait,
                )
            }
            // Declared after the board in the same Box, so the scrim and card are drawn on top of
            // the queue and dim it with 22% black.
            if (call != null) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.22f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Card width is 72% of the screen in portrait, 77.5% for compact layouts and
                    // 0.41666667 of the width otherwise; there is no minimum height in portrait,
                    // while landscape uses 476 or 520 sdp.
                    Column(
                        Modifier
                            .fillMaxWidth(
                                if (portrait) 0.72f
                                else if (compact) 0.775f else 0.41666667f,
                            )
                            .testTag("dining-board-reminder")
                            .heightIn(min = if (portrait) 0.sdp else if (compact) 476.sdp else 520.sdp)
                            .background(CalledBackground, RoundedCornerShape(28.sdp))
                            .padding(horizontal = 32.sdp, vertical = 36.sdp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(22.sdp, Alignment.CenterVertically),
                    ) {
                        // The called number is 112 in compact layouts and 142 otherwise, and
                        // neither size is reduced for portrait.
                        BoardText(
                            call.number,
                            pickupOrange,
                            if (compact) 112f else 142f,
                            bold = true,
                            numberFont = true,
                        )
                        // Reuses the "called" header string as the caption under the number and
                        // allows it to wrap onto two lines.
                        BoardText(
                            stringResource(R.string.dining_queue_board_called),
                            BoardDark,
                            38f,
                            maxLines = 2,
                            medium = true,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Splits the screen into two equal halves, with waiting on the dark start half and called on the
 * warm end half. The backgrounds are a separate Row behind the content, so the colours also fill
 * the vertical inset padding.
 */
@Composable
private fun SideBySideQueueBoard(
    view: DiningQueueBoardView,
    compact: Boolean,
    portrait: Boolean,
) {
    // Also serves as each column's horizontal padding: 24 sdp in portrait, 32 in compact layouts
    // and 70 in full layouts.
    val columnGap = if (portrait) 24.sdp else if (compact) 32.sdp else 70.sdp
    val verticalInset = if (portrait) 24.sdp else 40.sdp
    val headerSize = if (portrait) 36f else if (compact) 40f else 54f
    Box(
        Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize lets the background stripes take the Box's size without changing how the
        // Box is measured.
        Row(
            Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(Modifier.weight(1f).fillMaxHeight().background(BoardDark))
            Spacer(Modifier.weight(1f).fillMaxHeight().background(CalledBackground))
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(vertical = verticalInset),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Headers, dividers and content each sit in their own Row. A Row is as tall as its
            // tallest child, so both dividers start at the same height even when the two headers
            // wrap to different line counts.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                BoardText(
                    stringResource(R.string.dining_queue_board_waiting),
                    Color.White,
                    headerSize,
                    Modifier.weight(1f).padding(horizontal = columnGap),
                    bold = true,
                    maxLines = 3,
                )
                BoardText(
                    stringResource(R.string.dining_queue_board_called),
                    pickupOrange,
                    headerSize,
                    Modifier.weight(1f).padding(horizontal = columnGap),
                    bold = true,
                    maxLines = 3,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                BoardDivider(
                    Color.White,
                    portrait,
                    compact,
                    Modifier.weight(1f).padding(horizontal = columnGap),
                )
                BoardDivider(
                    pickupOrange,
                    portrait,
                    compact,
                    Modifier.weight(1f).padding(horizontal = columnGap),
                )
            }
            // weight(1f) gives the content row all the height left after the headers and dividers.
            Row(
                Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                WaitingContent(
                    groups = view.groups,
                    compact = compact,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(horizontal = columnGap),
                    isPortrait = portrait,
                )
                // mobile is false, so with three or fewer called parties this column passes 1 as
                // the slot argument; the hint below may wrap to three lines.
                CalledContent(
                    called = view.called,
                    compact = compact,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(horizontal = columnGap),
                    mobile = false,
                    maxLines = 3,
                    portrait = portrait,
                )
            }
        }
    }
}

/**
 * Portrait full-layout arrangement: the called section takes the top 36% of the height and the
 * waiting section the bottom 64%. Both use compact sizing and the portrait divider spacing.
 */
@Composable
private fun StackedQueueBoard(view: DiningQueueBoardView) {
    val padding = 24.sdp
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            Modifier
                .weight(0.36f)
                .fillMaxWidth()
                .background(CalledBackground)
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BoardText(
                stringResource(R.string.dining_queue_board_called),
                pickupOrange,
                36f,
                bold = true,
                maxLines = 2,
            )
            // portrait is true here, so the divider gets 16 sdp above it and 18 sdp below it.
            BoardDivider(pickupOrange, true, true)
            // mobile = true makes the column argument 3 even with few parties, and the row
            // argument 1 unless more than three parties are called.
            CalledContent(
                called = view.called,
                compact = true,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                mobile = true,
            )
        }
        Column(
            Modifier
                .weight(0.64f)
                .fillMaxWidth()
                .background(BoardDark)
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BoardText(
                stringResource(R.string.dining_queue_board_waiting),
                Color.White,
                36f,
                bold = true,
                maxLines = 2,
            )
            BoardDivider(Color.White, true, true)
            WaitingContent(
                groups = view.groups,
                compact = true,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                isPortrait = true,
            )
        }
    }
}

/**
 * A 3 sdp rule. Its top spacing is 16 sdp in portrait, 54 in compact layouts and 33 otherwise, and
 * its bottom spacing is 18 in portrait and 35 otherwise. The padding is added after the caller's
 * weight modifier.
 */
@Composable
private fun BoardDivider(
    color: Color,
    portrait: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    HorizontalDivider(
        modifier.padding(
            top = if (portrait) 16.sdp else if (compact) 54.sdp else 33.sdp,
            bottom = if (portrait) 18.sdp else 35.sdp,
        ),
        thickness = 3.sdp,
        color = color,
    )
}

/**
 * A paged grid of waiting numbers. Each group gets a header with its name, optional size range and
 * count, followed by rows of numbers. A footer shows the total across all groups.
 */
@Composable
private fun WaitingContent(
    groups: List<DiningQueueBoardGroup>,
    compact: Boolean,
    modifier: Modifier,
    isPortrait: Boolean = false,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val gap = 12.sdp
            val fontDp = diningQueueFontDpPerDesignSp()
            // Counts every waiting number across all groups. Recomputed only when the groups list
            // changes.
            val guestCount = remember(groups) { groups.sumOf { it.numbers.size } }
            // The slot width grows with the font factor. For example, if the factor comes out at
            // 2, the width floor is 156 dp, unless 120 sdp is larger.
            val possibleItemWidth = maxOf(120.sdp, 44.dp, 78.dp * fontDp)
            // In compact layouts with three or fewer numbers the last argument drops from 3 to 2.
            // A compact board with 3 numbers passes 2, while one with 4 numbers passes 3.
            val columns = diningQueueSlots(
                maxWidth,
                possibleItemWidth,
                gap,
                if (compact && guestCount <= 3) 2 else 3,
            )
            val possibleItemHeight = maxOf(112.sdp, 48.dp, 92.dp * fontDp)
            val rows = diningQueueSlots(maxHeight, possibleItemHeight, gap, 7)
            val pages = remember(groups, columns, rows) {
                diningQueueWaitingPages(groups, columns, rows)
            }
            // getOrNull shows an empty page when there are no pages or when the rotating index is
            // out of range.
            val display = pages.getOrNull(rotatingDiningQueuePage(pages.size)) ?: emptyList()
            // Each page entry pairs a group index with one row of numbers; groupBy keeps
            // first-appearance order, so groups render in page order with their rows beneath.
            val byGroup = remember(display) { display.groupBy({ it.first }, { it.second }) }
            // Takes the tallest page among all pages, so rows keep the same height as the pages
            // rotate; with no pages it uses 1. If gap is 12dp, maxHeight is 600dp and maxRows is
            // 4, rowH is (600 - 36) / 4 = 141dp.
            val maxRows = remember(pages) { pages.maxOfOrNull { it.size } ?: 1 }
            val rowH = (maxHeight - gap * (maxRows - 1)) / maxRows
            // With 500dp of width, 3 columns and a 12dp gap, each cell is (500 - 24) / 3 ≈
            // 158.7dp.
            val gridCellW = (maxWidth - gap * (columns - 1)) / columns
            // Caps the per-group count label at 44% of the width, so the group name keeps the rest
            // of the row.
            val columnMaxWidth = maxWidth * 0.44f
            // The header size comes from fitting a base of 24, 26 or 30 to the row height, with
            // 6.5 as the fit factor.
            val headerT = diningQueueFit(
                rowH,
                when {
                    isPortrait -> 24f
                    compact -> 26f
                    else -> 30f
                },
                fontDp,
                6.5f,
            )
            val countT = diningQueueFit(
                rowH,
                when {
                    isPortrait -> 17f
                    compact -> 22f
                    else -> 24f
                },
                fontDp,
                6.5f,
            )
            // More than three waiting numbers shrink the label base by 0.84, so 60 becomes 50.4
            // and 44 becomes 36.96, before it is fitted to the row height.
            val originalLabelT = if (compact) 44f else 60f
            val labelT = diningQueueFit(
                rowH,
                if (guestCount > 3) originalLabelT * 0.84f else originalLabelT,
                fontDp,
                2.85f,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.Start,
            ) {
                // groupIndex points into groups. The pages are remembered with groups as a key, so
                // the indexes refer to this same list.
                byGroup.forEach { (groupIndex, rows) ->
                    val group = groups[groupIndex]
                    // A size range is added only when both minPeople and maxPeople are present; if
                    // either is missing, the header shows the plain name.
                    val range = group.minPeople?.let { min ->
                        group.maxPeople?.let { max -> stringResource(R.string.dining_queue_board_range, min, max) }
                    }
                    val groupName = if (range == null) group.name else "${group.name} · $range"
                    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(gap),
                            verticalAlignment = Alignment.Top,
                        ) {
                            BoardText(groupName, Color.White, headerT, Modifier.weight(1f), textAlign = TextAlign.Start, maxLines = 2)
                            BoardText(
                                stringResource(R.string.dining_queue_board_count, group.numbers.size),
                                WaitingCountColor,
                                countT,
                                Modifier.widthIn(max = columnMaxWidth),
                                textAlign = TextAlign.End,
                                maxLines = 2,
                            )
                        }
                        // This rows is the group's list of number rows and shadows the slot count
                        // declared above.
                        rows.forEach { numbers ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(gap),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each number is fitted again to the cell width, with a factor of
                                // 0.9 per character. "A12" gives 2.7, and coerceAtLeast(1) keeps
                                // an empty number at 0.9 rather than 0.
                                numbers.forEach { number ->
                                    BoardText(
                                        number,
                                        Color.White,
                                        diningQueueFit(
                                            gridCellW,
                                            labelT,
                                            fontDp,
                                            0.9f * number.length.coerceAtLeast(1),
                                        ),
                                        Modifier.weight(1f), textAlign = TextAlign.Start, medium = true, numberFont = true,
                                    )
                                }
                                // Pads short rows with spacers so every cell keeps the width of a
                                // full row; for example, 3 columns with 1 number adds 2 spacers.
                                repeat((columns - numbers.size).coerceAtLeast(0)) {
                                    Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            }
        }
        // The footer sums every group, not just the page on screen.
        BoardText(
            stringResource(R.string.dining_queue_board_count, groups.sumOf { it.numbers.size }),
            WaitingCountColor,
            if (isPortrait) 19f else if (compact) 22f else 26f,
        )
    }
}

/**
 * A paged grid of called parties with a hint line under it. The column and row counts come from
 * the measured space; each page holds at most nine parties and rotates through
 * rotatingDiningQueuePage.
 */
@Composable
private fun CalledContent(
    called: List<DiningQueueBoardParty>,
    compact: Boolean,
    modifier: Modifier,
    mobile: Boolean = false,
    maxLines: Int = 2,
    portrait: Boolean = false,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val gap = 12.sdp
            val fontDp = diningQueueFontDpPerDesignSp()
            // Never more columns than parties, and at least 1, so an empty list still gives one
            // column for the width and row maths below. The slot argument is 3 for mobile or more
            // than three parties, and 1 otherwise.
            val columns = minOf(
                diningQueueSlots(
                    maxWidth,
                    maxOf(190.sdp, 88.dp, 130.dp * fontDp),
                    gap,
                    if (mobile || called.size > 3) 3 else 1,
                ),
                called.size.coerceAtLeast(1),
            )
            // The row argument is 4 when more than three parties are called, 1 for mobile with
            // fewer, and 3 otherwise.
            val rows = diningQueueSlots(
                maxHeight,
                maxOf(122.sdp, 52.dp, 102.dp * fontDp),
                gap,
                if (called.size > 3) 4 else if (mobile) 1 else 3,
            )
            // Caps a page at nine cards; pages is a ceiling division, so 10 parties at 6 per page
            // gives 2 pages.
            val perPage = minOf(9, columns * rows)
            val pages = (called.size + perPage - 1) / perPage
            val page = rotatingDiningQueuePage(pages)
            // Takes the current page's slice; the last page can be shorter. With 10 parties and 6
            // per page, page 1 covers indices 6 to 9.
            val pageCalled = called.subList(page * perPage, minOf(called.size, page * perPage + perPage))
            // Counts rows for a full first page, so the row height stays the same on a shorter
            // last page. For example, 5 parties in 3 columns give (5 + 2) / 3 = 2 rows.
            val rowCount = ((minOf(called.size, perPage) + columns - 1) / columns).coerceAtLeast(1)
            val rowH = (maxHeight - gap * (rowCount - 1)) / rowCount
            val gridCellW = (maxWidth - gap * (columns - 1)) / columns
            // One text line only for a single column in a full layout. The same value limits the
            // party line and feeds the fit factor below.
            val lines = if (compact || columns > 1) 2 else 1
            // Checks the whole list rather than the page, so text sizes do not jump when the pages
            // rotate.
            val hasDesk = remember(called) { called.any { !it.desk.isNullOrBlank() } }
            // Reserves 3.6 per text line. Two lines plus a desk line give (1 + 2) × 3.6 = 10.8.
            val calledTextT = diningQueueFit(
                rowH,
                if (compact) 24f else 28f,
                fontDp,
                ((if (hasDesk) 1 else 0) + lines) * 3.6f,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.Start,
            ) {
                // rowIndex counts rows within the current page, so the first row of every page can
                // get the larger size.
                pageCalled.chunked(columns).forEachIndexed { rowIndex, cards ->
                    Row(
                        Modifier.fillMaxWidth().height(rowH),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        cards.forEach { party ->
                            val baseNumberT = when {
                                called.size > 3 -> if (compact) 58f else 72f
                                mobile || portrait -> 62f
                                compact -> if (rowIndex == 0) 88f else 64f
                                rowIndex == 0 -> 112f
                                else -> 88f
                            }
                            // The base size is fitted to the row height (factor 2.8) first, and
                            // the result is then fitted to the cell width at 0.9 per character.
                            val numberT = diningQueueFit(
                                gridCellW, diningQueueFit(rowH, baseNumberT, fontDp, 2.8f), fontDp,
                                0.9f * party.number.length.coerceAtLeast(1),
                            )
                            CalledParty(
                                party = party,
                                numberSize = numberT,
                                nameSize = calledTextT,
                                maxLines = lines,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                        }
                        // Spacers keep cards in a partial row at the same width as cards in full
                        // rows.
                        repeat((columns - cards.size).coerceAtLeast(0)) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        // maxLines comes from the caller: 3 for side by side, and the default 2 when stacked.
        BoardText(
            stringResource(R.string.dining_queue_board_hint),
            pickupOrange,
            if (portrait || mobile) 20f else if (compact) 24f else 27f,
            medium = true,
            maxLines = maxLines,
        )
    }
}

/**
 * One called card: the number in the number font, a group and guest line, and a desk line when
 * present. All of it is centred vertically within the row height.
 */
@Composable
private fun CalledParty(
    party: DiningQueueBoardParty,
    numberSize: Float,
    nameSize: Float,
    maxLines: Int,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        BoardText(
            party.number,
            pickupOrange,
            numberSize,
            bold = true,
            numberFont = true,
        )
        BoardText(
            stringResource(R.string.dining_queue_board_party, party.group, party.guests),
            BoardMuted,
            nameSize,
            maxLines = maxLines,
        )
        // Uses the same non-blank test as hasDesk, so the desk line appears exactly for the
        // parties that hasDesk counted.
        party.desk?.takeIf { it.isNotBlank() }?.let {
            BoardText(
                stringResource(R.string.dining_queue_board_desk, it),
                BoardDark,
                nameSize,
                medium = true,
            )
        }
    }
}

/**
 * Shared text drawer. Sizes go through ssp, bold takes precedence over medium, and overflow ends
 * in an ellipsis. Passing a modifier replaces the default fillMaxWidth, so centring then applies
 * only within the given width.
 */
@Composable
private fun BoardText(
    text: String,
    color: Color,
    sp: Float,
    modifier: Modifier = Modifier.fillMaxWidth(),
    bold: Boolean = false,
    textAlign: TextAlign = TextAlign.Center,
    maxLines: Int = 1,
    medium: Boolean = false,
    numberFont: Boolean = false,
) {
    // Line height is 1.4 times the size for the number font and 1.5 times otherwise, so 40 gives
    // 56 or 60 before the ssp conversion.
    Text(
        text,
        modifier,
        color = color,
        fontSize = sp.ssp,
        fontWeight = when {
            bold -> FontWeight.Bold
            medium -> FontWeight.Medium
            else -> FontWeight.Normal
        },
        fontFamily = if (numberFont) pickupNumberFont else null,
        textAlign = textAlign,
        lineHeight = (sp * if (numberFont) 1.4f else 1.5f).ssp,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        style = diningQueueTextStyle,
    )
}

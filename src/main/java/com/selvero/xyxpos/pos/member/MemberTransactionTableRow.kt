/*
 * Draws one member transaction as a table row with a matching header row in landscape windows, and
 * hands the record to MemberTransactionPortraitCard in portrait windows. In landscape, both the
 * row and the header have the same two parts: a horizontally scrolling block of nine weighted
 * columns inside a fixed-width inner row, then a fixed-width action column that stays in view.
 * Header labels line up with row cells only because both use the shared width and weight
 * constants. To scroll together, the header and every row need the same ScrollState; without one,
 * each remembers its own and scrolls alone. Clicking an action button passes that action's type to
 * onActionClick.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRowActionType
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType

/**
 * The nine weights below split this width, not the screen width, so columns keep their size and
 * the scroll viewport shows only part of them. The weights sum to 8.9, and the 24 start padding
 * leaves 2,096, so the time column gets 1.1 / 8.9 × 2,096 ≈ 259 and the member code column gets
 * 1.25 / 8.9 × 2,096 ≈ 294.
 */
private const val TRANSACTION_SCROLLABLE_COLUMNS_WIDTH_DP = 2_120f

/**
 * Each weight is used by both the row cell and the header cell of its column, so changing it here
 * moves the cell and its label together.
 */
private const val TRANSACTION_TIME_COLUMN_WEIGHT = 1.1f

private const val TRANSACTION_TYPE_COLUMN_WEIGHT = 0.9f

private const val MEMBER_NAME_COLUMN_WEIGHT = 0.9f

private const val PHONE_COLUMN_WEIGHT = 1f

private const val MEMBER_CODE_COLUMN_WEIGHT = 1.25f

private const val PAY_METHOD_COLUMN_WEIGHT = 0.95f

private const val TOP_UP_BALANCE_CHANGE_COLUMN_WEIGHT = 1f

private const val GIFT_BALANCE_CHANGE_COLUMN_WEIGHT = 0.9f

private const val POINTS_CHANGE_COLUMN_WEIGHT = 0.9f

/**
 * This column sits outside the scroll area, so the actions stay in view however far the data
 * columns are scrolled.
 */
private const val TRANSACTION_ACTION_COLUMN_WIDTH_DP = 240f

/**
 * Lays out one landscape row in the same column order as MemberTransactionHeaderRow; keep any new
 * or reordered cell in step with the header.
 */
@Composable
fun MemberTransactionTableRow(
    record: MemberTransactionRecordUiState,
    modifier: Modifier = Modifier,
    scrollState: ScrollState? = null,
    onActionClick: (MemberTransactionRowActionType) -> Unit = {}
) {
    // In portrait, scrollState is ignored, and the function returns before any scroll state is
    // remembered.
    if (isPortraitWindow()) {
        MemberTransactionPortraitCard(
            record = record,
            modifier = modifier,
            onActionClick = onActionClick
        )
        return
    }
    // A caller's state takes priority; the fallback belongs to this row alone, so the row then
    // scrolls on its own, apart from the header.
    val rowScrollState = scrollState ?: rememberScrollState()
    // There is no start padding here, because the 24 start padding sits inside the scrolled
    // content and scrolls off with the first column. heightIn only sets a minimum, so rows with
    // wrapped text grow taller than 69.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 69.sdp)
            .border(BorderStroke(1.sdp, Color(0xFFE5E7EB)))
            .padding(top = 8.sdp, end = 20.sdp, bottom = 8.sdp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the viewport all the width left after the end padding and the 240-wide
        // action column; the 2,120-wide content is clipped to that width and scrolled.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rowScrollState),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .width(TRANSACTION_SCROLLABLE_COLUMNS_WIDTH_DP.sdp)
                    .padding(start = 24.sdp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MemberTransactionTableCell(
                    text = record.transactionTime,
                    modifier = Modifier.weight(TRANSACTION_TIME_COLUMN_WEIGHT)
                )
                // The type's label is looked up from its resource id at composition, so it follows
                // the current locale.
                MemberTransactionTableCell(
                    text = stringResource(record.transactionType.labelResId),
                    modifier = Modifier.weight(TRANSACTION_TYPE_COLUMN_WEIGHT)
                )
                MemberTransactionTableCell(
                    text = record.memberName,
                    modifier = Modifier.weight(MEMBER_NAME_COLUMN_WEIGHT)
                )
                MemberTransactionTableCell(
                    text = record.phone,
                    modifier = Modifier.weight(PHONE_COLUMN_WEIGHT)
                )
                MemberTransactionTableCell(
                    text = record.memberCode,
                    modifier = Modifier.weight(MEMBER_CODE_COLUMN_WEIGHT)
                )
                // A non-null resource id wins over the raw payMethod text, which is shown only
                // when the id is null; the preview sets both, so it shows the resource string.
                MemberTransactionTableCell(
                    text = record.payMethodResId?.let { stringResource(it) } ?: record.payMethod,
                    modifier = Modifier.weight(PAY_METHOD_COLUMN_WEIGHT)
                )
                MemberTransactionTableCell(
                    text = record.topUpBalanceChangeAmount,
                    modifier = Modifier.weight(TOP_UP_BALANCE_CHANGE_COLUMN_WEIGHT)
                )
                MemberTransactionTableCell(
                    text = record.giftBalanceChangeAmount,
                    modifier = Modifier.weight(GIFT_BALANCE_CHANGE_COLUMN_WEIGHT)
                )
                MemberTransactionTableCell(
                    text = record.pointsChangeAmount,
                    modifier = Modifier.weight(POINTS_CHANGE_COLUMN_WEIGHT)
                )
            }
        }
        Row(
            modifier = Modifier.width(TRANSACTION_ACTION_COLUMN_WIDTH_DP.sdp),
            horizontalArrangement = Arrangement.spacedBy(12.sdp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty actions list leaves the 240-wide column blank but still reserves its width,
            // so rows stay aligned with the header.
            record.actions.forEach { action ->
                val actionClick = remember(action, onActionClick) {
                    { onActionClick(action.actionType) }
                }
                // Like the pay method cell, the label comes from textResId when it is set and from
                // the plain text otherwise.
                MemberTransactionActionButton(
                    text = action.textResId?.let { stringResource(it) } ?: action.text,
                    onClick = actionClick
                )
            }
        }
    }
}

/**
 * Mirrors MemberTransactionTableRow in landscape: the same padding, inner width and weights, with
 * a fill instead of a border.
 */
@Composable
fun MemberTransactionHeaderRow(
    modifier: Modifier = Modifier,
    scrollState: ScrollState? = null
) {
    // Portrait windows show cards, which need no header.
    if (isPortraitWindow()) return
    // Pass the same ScrollState given to the rows so that scrolling the table body also moves
    // these labels.
    val rowScrollState = scrollState ?: rememberScrollState()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 69.sdp)
            .background(Color(0xFFF9FAFB))
            .padding(top = 8.sdp, end = 20.sdp, bottom = 8.sdp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rowScrollState),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .width(TRANSACTION_SCROLLABLE_COLUMNS_WIDTH_DP.sdp)
                    .padding(start = 24.sdp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MemberTransactionTableHeaderCell(
                    text = stringResource(R.string.pos_trading_hours),
                    modifier = Modifier.weight(TRANSACTION_TIME_COLUMN_WEIGHT)
                )
                MemberTransactionTableHeaderCell(
                    text = stringResource(R.string.pos_transaction_type),
                    modifier = Modifier.weight(TRANSACTION_TYPE_COLUMN_WEIGHT)
                )
                MemberTransactionTableHeaderCell(
                    text = stringResource(R.string.pos_member_name),
                    modifier = Modifier.weight(MEMBER_NAME_COLUMN_WEIGHT)
                )
                MemberTransactionTableHeaderCell(
                    text = stringResource(R.string.pos_mobile_phone_number),
                    modifier = Modifier.weight(PHONE_COLUMN_WEIGHT)
                )
                MemberTransactionTableHeaderCell(
                    text = stringResource(R.string.pos_member_number),
                    modifier = Modifier.weight(MEMBER_CODE_COLUMN_WEIGHT)
                )
                MemberTransactionTableHeaderCell(
                    text = stringResource(R.string.pos_payment_method),
                    modifier = Modifier.weight(PAY_METHOD_COLUMN_WEIGHT)
                )
                MemberTransactionTableHeaderCell(
                    text = stringResource(R.string.pos_top_up_balance_change_amount),
                    modifier = Modifier.weight(TOP_UP_BALANCE_CHANGE_COLUMN_WEIGHT)
                )
                MemberTransactionTableHeaderCell(
                    text = stringResource(R.string.pos_gift_balance_change_amount),
                    modifier = Modifier.weight(GIFT_BALANCE_CHANGE_COLUMN_WEIGHT)
                )
                MemberTransactionTableHeaderCell(
                    text = stringResource(R.string.pos_member_points_change),
                    modifier = Modifier.weight(POINTS_CHANGE_COLUMN_WEIGHT)
                )
            }
        }
        // The label sits outside the scrolled block and has the same fixed width as the row's
        // action column, so it stays above the buttons.
        MemberTransactionTableHeaderCell(
            text = stringResource(R.string.pos_actions),
            modifier = Modifier.width(TRANSACTION_ACTION_COLUMN_WIDTH_DP.sdp)
        )
    }
}

/**
 * The padding goes inside the weighted width, so each cell has 16 less room for text than its
 * column. No line limit is set, so long values wrap and the row grows taller.
 */
@Composable
private fun MemberTransactionTableCell(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier.padding(horizontal = 8.sdp),
        color = Color(0xFF101828),
        fontSize = 24.ssp,
        lineHeight = 30.ssp,
        textAlign = TextAlign.Center
    )
}

/**
 * The Box centres the label within its weighted slot. The label uses a darker gray and medium
 * weight to set it apart from body cells.
 */
@Composable
private fun MemberTransactionTableHeaderCell(
    text: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.padding(horizontal = 8.sdp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color(0xFF364153),
            fontSize = 24.ssp,
            lineHeight = 30.ssp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun MemberTransactionActionButton(
    text: String,
    onClick: () -> Unit
) {
    // clickable comes before padding in the chain, so the padding is part of the touch area, while
    // the border is drawn around the whole padded box.
    Box(
        modifier = Modifier
            .border(1.sdp, Color(0xFFCECECE), RoundedCornerShape(4.sdp))
            .clickable(onClick = onClick)
            .then(
                if (isPortraitWindow()) {
                    // This minimum uses plain dp rather than sdp, so in portrait the button keeps
                    // at least this height however sdp scales.
                    Modifier.heightIn(min = 44.dp)
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 18.sdp, vertical = 3.sdp),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = MemberCenterStyle.brandOrange,
            fontSize = 24.ssp
        )
    }
}

/**
 * Preview output depends on what isPortraitWindow reports for the preview window; in landscape,
 * the empty actions list leaves the action column blank.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
private fun MemberTransactionTableRowPreview() {
    OrderSystemTheme {
        // No scrollState is passed, so the row uses its own remembered state, and the default
        // onActionClick does nothing.
        MemberTransactionTableRow(
            record = MemberTransactionRecordUiState(
                id = 1L,
                payNo = "YSSH20260413001",
                transactionTime = "2026/04/13 13:30",
                transactionType = MemberTransactionType.RECHARGE,
                memberName = "测试会员",
                phone = "13800000000",
                memberCode = "CL123456",
                payMethod = "微信",
                topUpBalanceChangeAmount = "+ 1000",
                giftBalanceChangeAmount = "+ 100",
                pointsChangeAmount = "/",
                payMethodResId = R.string.pos_payment_method_wechat,
                actions = emptyList(),
                detailFields = emptyList()
            )
        )
    }
}

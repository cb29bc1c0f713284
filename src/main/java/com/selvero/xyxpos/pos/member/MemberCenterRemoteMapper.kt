/*
 * Builds the member-center detail screen state from member records. The list extension maps each
 * record through the single-record mapper with its defaults, so those entries carry no
 * recent-spending date or balance history. The single-record mapper first formats the balance,
 * points and coupon texts once. It then reuses those texts across the summary stats and the metric
 * sections. Private helpers fill in the join store, contacts, balance metrics, tag color and
 * action buttons. The join store also reads the cached shop from ShopInfoManager. Any value that
 * is null or blank is shown as "--".
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.member.MemberBalanceHistorySummary
import com.selvero.xyxpos.core.data.member.resolveMemberAccountBalance
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionButtonUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionType
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactItemUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactType
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMetricItemUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterSummaryStatUiState
import java.math.BigDecimal

/**
 * Shown for missing points, coupons, join store and recent-spending date.
 */
private const val MEMBER_EMPTY_VALUE = "--"
/**
 * Same "--" text as the empty value, but used only when a money amount is null, through
 * toMemberBalanceText.
 */
private const val MEMBER_BALANCE_PENDING_VALUE = "--"

/**
 * Handed out whole for enabled members, so every enabled member gets the same list instance.
 */
private val ENABLED_MEMBER_ACTION_BUTTONS = listOf(
    MemberCenterActionButtonUiState("会员操作", actionType = MemberCenterActionType.MEMBER_OPERATION, textResId = R.string.pos_ui_member_actions),
    MemberCenterActionButtonUiState("交易明细", actionType = MemberCenterActionType.TRANSACTION_DETAIL, textResId = R.string.pos_ui_transaction_details),
    MemberCenterActionButtonUiState("充值", primary = true, actionType = MemberCenterActionType.RECHARGE, textResId = R.string.pos_top_up),
)

/**
 * For disabled members, transaction detail and recharge are built with enabled = false. Member
 * operation gets no enabled argument, so it looks the same as in the enabled list.
 */
private val DISABLED_MEMBER_ACTION_BUTTONS = listOf(
    MemberCenterActionButtonUiState("会员操作", actionType = MemberCenterActionType.MEMBER_OPERATION, textResId = R.string.pos_ui_member_actions),
    MemberCenterActionButtonUiState("交易明细", actionType = MemberCenterActionType.TRANSACTION_DETAIL, textResId = R.string.pos_ui_transaction_details, enabled = false),
    MemberCenterActionButtonUiState("充值", primary = true, actionType = MemberCenterActionType.RECHARGE, textResId = R.string.pos_top_up, enabled = false),
)

/**
 * Calls the single-record mapper with its defaults. The blank date and null summary make the
 * recent-spending and three history-balance values show "--".
 */
fun List<MemUserEntity>.toMemberCenterDetailUiStates(): List<MemberCenterMemberDetailUiState> {
    return map { memberEntity ->
        memberEntity.toMemberCenterDetailUiState()
    }
}

/**
 * Callers that know the last consumption date or the balance history pass them here. Leaving them
 * out yields "--" for those fields.
 */
fun MemUserEntity.toMemberCenterDetailUiState(
    latestConsumptionDate: String = "",
    balanceHistorySummary: MemberBalanceHistorySummary? = null,
): MemberCenterMemberDetailUiState {
    val displayName = name.orEmpty()
    val memberEnabled = !isDisabled
    // The tag color is chosen from the id, so a given member always gets the same color across
    // screens.
    val tagColor = id.toMemberTagColor()
    // The account balance is worked out from money, presented and totalAmount together. That
    // result feeds the displayed balance text and balanceAmount, so the shown value and the
    // numeric value match.
    val accountBalance = resolveMemberAccountBalance(
        money = money,
        presented = presented,
        totalAmount = totalAmount,
    )
    val accountBalanceText = accountBalance.toMemberBalanceText()
    // The top-up balance shows money alone, not the combined account balance.
    val actualTopUpBalanceText = money.toMemberBalanceText()
    val presentedText = presented.toMemberBalanceText()
    // A null count shows "--", while zero still shows "0".
    val pointsText = points?.toString() ?: MEMBER_EMPTY_VALUE
    val couponText = couponCount?.toString() ?: MEMBER_EMPTY_VALUE
    // A blank date shows as "--". This one text feeds both latestConsumptionDate and the "recent
    // spending" metric.
    val fallbackRecentSpendingText = latestConsumptionDate.ifBlank { MEMBER_EMPTY_VALUE }

    // avatarLabel is the first character of the name, or "M" when the name is blank. joinDate uses
    // startTime and falls back to createTime when startTime is null or blank. nameResId is set
    // only for a blank name, so the view can show an unnamed-member string instead.
    return MemberCenterMemberDetailUiState(
        id = id,
        name = displayName,
        memberCode = userNo.orEmpty(),
        phone = mobile.orEmpty(),
        avatarUrl = PosNetworkConfig.resolveImageUrl(avatar),
        avatarLabel = displayName.take(1).ifBlank { "M" },
        avatarColors = listOf(tagColor.copy(alpha = 0.78f), tagColor),
        levelTag = "",
        statusTextResId = if (memberEnabled) R.string.pos_normal else R.string.pos_disable,
        statusColor = if (memberEnabled) Color(0xFF13C91B) else Color(0xFFE04F3A),
        isDisabled = isDisabled,
        levelText = "",
        statusText = "",
        levelTagTextColor = tagColor,
        levelTagBackground = tagColor.copy(alpha = 0.12f),
        joinDate = startTime.orEmpty().ifBlank { createTime.orEmpty() },
        joinStore = resolveJoinStoreName(),
        latestConsumptionDate = fallbackRecentSpendingText,
        contacts = buildMemberContacts(),
        note = remark.orEmpty(),
        summaryStats = listOf(
            MemberCenterSummaryStatUiState(
                label = "",
                value = accountBalanceText,
                labelResId = R.string.pos_balance,
            ),
            MemberCenterSummaryStatUiState(
                label = "",
                value = pointsText,
                labelResId = R.string.pos_points,
            ),
            MemberCenterSummaryStatUiState(
                label = "",
                value = couponText,
                labelResId = com.selvero.xyxpos.core.R.string.core_common_coupon,
            ),
        ),
        coupons = emptyList(),
        points = listOf(
            MemberCenterMetricItemUiState(
                label = "当前可用积分：",
                value = pointsText,
                labelResId = R.string.pos_currently_available_points,
            ),
        ),
        balances = buildMemberBalanceMetrics(
            currentBalanceText = accountBalanceText,
            topUpBalanceText = actualTopUpBalanceText,
            presentedText = presentedText,
            historySummary = balanceHistorySummary,
        ),
        physicalCards = listOf(
            MemberCenterMetricItemUiState(
                label = "卡状态：",
                value = if (memberEnabled) "正常" else "禁用",
                labelResId = R.string.pos_card_status,
                valueResId = if (memberEnabled) R.string.pos_normal else R.string.pos_disable,
            ),
        ),
        benefits = listOf(
            MemberCenterMetricItemUiState(
                label = "会员等级：",
                value = "门店会员",
                labelResId = R.string.pos_member_level,
                valueResId = R.string.pos_store_member,
            ),
        ),
        levelRules = emptyList(),
        consumptions = listOf(
            MemberCenterMetricItemUiState(
                label = "最近消费：",
                value = fallbackRecentSpendingText,
                labelResId = R.string.pos_recent_spending,
            ),
        ),
        favoriteGoods = listOf(
            MemberCenterMetricItemUiState(
                label = "常购商品：",
                value = "暂无",
                labelResId = R.string.pos_frequently_purchased_items,
                valueResId = R.string.pos_none_yet,
            ),
        ),
        actionButtons = memberCenterActionButtons(memberEnabled),
        nameResId = if (displayName.isBlank()) R.string.pos_unnamed_member else null,
        levelTextResId = R.string.pos_member,
        levelTagResId = R.string.pos_store_member,
        balanceAmount = accountBalance,
    )
}

// Uses the member's own shop name, otherwise the cached shop's name when the member belongs to it.
private fun MemUserEntity.resolveJoinStoreName(): String {
    // The member's own shop name is trimmed and returned early when non-blank. Null, empty or
    // whitespace-only names fall through to the cached shop.
    shopName
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { return it }

    // This may be null when no shop is cached.
    val cachedShop = ShopInfoManager.peekShopInfo()
    // The cached shop's name is used when the member has no deptId, or when deptId equals the
    // cached shop's id or deptId. Example: deptId null with no cached shop gives an empty name,
    // which becomes "--". A non-null deptId with no cached shop fails both comparisons, so the
    // result is "--".
    return if (
        deptId == null ||
        deptId == cachedShop?.id ||
        deptId == cachedShop?.deptId
    ) {
        // A cached shop with a blank or null name still shows "--".
        cachedShop?.name.orEmpty().ifBlank { MEMBER_EMPTY_VALUE }
    } else {
        MEMBER_EMPTY_VALUE
    }
}

/**
 * Entries are added in a fixed order: phone, email, birthday, sex, address. Each null or blank
 * field is skipped, so the list can be empty.
 */
private fun MemUserEntity.buildMemberContacts(): List<MemberCenterContactItemUiState> {
    return buildList {
        mobile
            ?.takeIf { it.isNotBlank() }
            ?.let { value -> add(MemberCenterContactItemUiState(MemberCenterContactType.PHONE, value)) }
        email
            ?.takeIf { it.isNotBlank() }
            ?.let { value -> add(MemberCenterContactItemUiState(MemberCenterContactType.EMAIL, value)) }
        birthday
            ?.takeIf { it.isNotBlank() }
            ?.let { value ->
                add(MemberCenterContactItemUiState(MemberCenterContactType.BIRTHDAY, value))
            }
        // Sex carries an empty value and a text resource from MemberSexOption, so the raw stored
        // value is never displayed.
        sex
            ?.takeIf { it.isNotBlank() }
            ?.let { value ->
                add(
                    MemberCenterContactItemUiState(
                        type = MemberCenterContactType.SEX,
                        value = "",
                        valueResId = MemberSexOption.fromValue(value).displayTextResId,
                    ),
                )
            }
        address
            ?.takeIf { it.isNotBlank() }
            ?.let { value ->
                add(MemberCenterContactItemUiState(MemberCenterContactType.ADDRESS, value))
            }
    }
}

/**
 * Returns six rows in a fixed order: current, top-up and gift balance, then three history totals.
 * The history rows read "--" when the summary is null or one of its amounts is null.
 */
private fun buildMemberBalanceMetrics(
    currentBalanceText: String,
    topUpBalanceText: String,
    presentedText: String,
    historySummary: MemberBalanceHistorySummary?,
) = listOf(
    MemberCenterMetricItemUiState(
        label = "当前账户余额：",
        value = currentBalanceText,
        labelResId = R.string.pos_current_account_balance,
    ),
    MemberCenterMetricItemUiState(
        label = "实充余额：",
        value = topUpBalanceText,
        labelResId = R.string.pos_top_up_balance,
    ),
    MemberCenterMetricItemUiState(
        label = "赠送余额：",
        value = presentedText,
        labelResId = R.string.pos_gift_balance,
    ),
    MemberCenterMetricItemUiState(
        label = "历史总储值：",
        value = historySummary?.totalStoredAmount.toMemberBalanceText(),
        labelResId = R.string.pos_total_stored_value,
    ),
    MemberCenterMetricItemUiState(
        label = "历史累计实充金额：",
        value = historySummary?.cumulativeTopUpAmount.toMemberBalanceText(),
        labelResId = R.string.pos_cumulative_top_up_amount,
    ),
    MemberCenterMetricItemUiState(
        label = "历史累计赠送金额：",
        value = historySummary?.cumulativeGiftAmount.toMemberBalanceText(),
        labelResId = R.string.pos_cumulative_gift_amount,
    ),
)

/**
 * A non-null amount goes through CoreMoneyFormatter.formatDisplayNumber, and null becomes the
 * pending "--" text.
 */
private fun BigDecimal?.toMemberBalanceText(): String {
    return this?.let { amount -> CoreMoneyFormatter.formatDisplayNumber(amount) } ?: MEMBER_BALANCE_PENDING_VALUE
}

/**
 * The index is the id modulo the five colors. Example: id 7 gives 7 % 5 = 2, which picks the third
 * color.
 */
private fun Long.toMemberTagColor(): Color {
    val palette = listOf(
        Color(0xFF774310),
        Color(0xFF2B75C9),
        Color(0xFF0EA5E9),
        Color(0xFF7C3AED),
        Color(0xFF15803D),
    )
    return palette[(this % palette.size).toInt()]
}

/**
 * Returns one of the two prebuilt lists rather than building a new one on each call.
 */
private fun memberCenterActionButtons(memberEnabled: Boolean): List<MemberCenterActionButtonUiState> {
    return if (memberEnabled) ENABLED_MEMBER_ACTION_BUTTONS else DISABLED_MEMBER_ACTION_BUTTONS
}

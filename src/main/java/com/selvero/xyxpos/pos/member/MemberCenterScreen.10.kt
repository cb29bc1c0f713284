package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactItemUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactType
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMetricItemUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import com.selvero.xyxpos.pos.bean.member.MemberCreateFormInput
import com.selvero.xyxpos.pos.bean.member.MemberCreateResult
import com.selvero.xyxpos.pos.bean.member.MemberRechargeDialogUiState
import java.math.BigDecimal

@Composable
private fun MemberCenterDetailPreview() {
    OrderSystemTheme {
        MemberCenterScreen(
            uiState = MemberCenterUiState(
                selectedMemberId = 2L,
                members = listOf(
                    MemberCenterMemberDetailUiState(
                        id = 1L,
                        name = "张三",
                        phone = "10000000000",
                        memberCode = "8888",
                        balanceAmount = 132.toBigDecimal(),
                        pointsAmount = 500.toBigDecimal(),
                        status = 1
                    ),
                    MemberCenterMemberDetailUiState(
                        id = 2L,
                        name = "李四",
                        phone = "10000000001",
                        memberCode = "8888",
                        cardCode = "CARD-8888",
                        balanceAmount = 500.toBigDecimal(),
                        pointsAmount = 1280.toBigDecimal(),
                        note = "偏好少糖饮品，生日提醒",
                        status = 1,
                        contacts = listOf(
                            MemberCenterContactItemUiState(
                                type = MemberCenterContactType.BIRTHDAY,
                                value = "06月18日"
                            ),
                            MemberCenterContactItemUiState(
                                type = MemberCenterContactType.ADDRESS,
                                value = "示例市示例区示例路1号"
                            ),
                            MemberCenterContactItemUiState(
                                type = MemberCenterContactType.SEX,
                                value = "男"
                            ),
                            MemberCenterContactItemUiState(
                                type = MemberCenterContactType.LEVEL,
                                value = "普通会员"
                            )
                        ),
                        balances = listOf(
                            MemberCenterMetricItemUiState(label = "充值余额", value = "500.00"),
                            MemberCenterMetricItemUiState(label = "赠送本金", value = "56.00"),
                            MemberCenterMetricItemUiState(label = "赠送利息", value = "342.00")
                        ),
                        coupons = listOf(
                            MemberCenterCouponItemUiState("欢迎礼包", "12.00", "未使用"),
                            MemberCenterCouponItemUiState("立减券", "12.00", "未使用"),
                            MemberCenterCouponItemUiState("折扣券", "12.00", "未使用")
                        ),
                        recordTabs = listOf(
                            MemberCenterRecordTabUiState(MemberRecordTab.CONSUMPTION, 15),
                            MemberCenterRecordTabUiState(MemberRecordTab.BALANCE, 0),
                            MemberCenterRecordTabUiState(MemberRecordTab.RECHARGE, 17),
                            MemberCenterRecordTabUiState(MemberRecordTab.INTEGRAL, 24),
                            MemberCenterRecordTabUiState(MemberRecordTab.COUPON, 18)
                        ),
                        recordFilters = listOf(
                            MemberCenterRecordFilterUiState("今日", checked = true),
                            MemberCenterRecordFilterUiState("昨日"),
                            MemberCenterRecordFilterUiState("本周"),
                            MemberCenterRecordFilterUiState("本月"),
                            MemberCenterRecordFilterUiState("本年计")
                        ),
                        recordRows = listOf(
                            MemberCenterRecordRowUiState(
                                tab = MemberRecordTab.CONSUMPTION,
                                title = "订单",
                                status = "完成",
                                detail = "虾皇堡熟！",
                                amount = "+12.00"
                            ),
                            MemberCenterRecordRowUiState(
                                tab = MemberRecordTab.CONSUMPTION,
                                title = "订单",
                                status = "消费",
                                detail = "吃了一个薯条",
                                amount = "+12.00"
                            ),
                            MemberCenterRecordRowUiState(
                                tab = MemberRecordTab.RECHARGE,
                                title = "充值",
                                status = "",
                                detail = "微信扫码",
                                amount = "11.00"
                            )
                        )
                    )
                )
            ),
            onEvent = {}
        )
    }
}

/**
 * Matches by id only. An unknown member is put at the front of the list, not the end. If the
 * stored entry already equals the new one, the same state object is returned and no copy is made.
 */
private fun MemberCenterUiState.upsertMember(member: MemberCenterMemberDetailUiState): MemberCenterUiState {
    val index = members.indexOfFirst { it.id == member.id }
    if (index < 0) {
        return copy(members = listOf(member) + members)
    }
    if (members[index] == member) return this
    return copy(
        members = members.toMutableList().apply {
            this[index] = member
        }
    )
}

/**
 * Only the member whose id matches is changed. With no match the members keep their values, but a
 * new state copy is still returned.
 */
private fun MemberCenterUiState.updateMemberEmail(
    memberId: Long,
    email: String
): MemberCenterUiState = copy(
    members = members.map { member ->
        if (member.id == memberId) {
            member.withEmailContact(email)
        } else {
            member
        }
    }
)

/**
 * Every existing EMAIL contact is dropped and a single trimmed one is appended at the end, so
 * there is at most one EMAIL entry afterwards. A blank input still adds an EMAIL contact with an
 * empty value rather than removing it.
 */
private fun MemberCenterMemberDetailUiState.withEmailContact(email: String): MemberCenterMemberDetailUiState {
    val normalizedEmail = email.trim()
    val nextContacts = contacts
        .filterNot { it.type == MemberCenterContactType.EMAIL } +
        MemberCenterContactItemUiState(
            type = MemberCenterContactType.EMAIL,
            value = normalizedEmail
        )
    return copy(contacts = nextContacts)
}

/**
 * Returns "" when there is no EMAIL contact, the same as when its value is empty.
 */
private fun MemberCenterMemberDetailUiState.emailContactValue(): String {
    return contacts
        .firstOrNull { it.type == MemberCenterContactType.EMAIL }
        ?.value
        .orEmpty()
}

/**
 * A freshly created member is assumed to have no funds, so both the text and the numeric balance
 * start at zero.
 */
private fun MemberCreateResult.toRechargeDialogUiState(): MemberRechargeDialogUiState {
    return MemberRechargeDialogUiState(
        memberId = memberId,
        name = input.name,
        phone = input.mobile,
        memberCode = input.memberCode,
        balanceAmount = "0",
        availableBalanceAmount = BigDecimal.ZERO
    )
}

/**
 * Null entity fields become empty strings, and userNo is carried over as memberCode.
 */
private fun MemUserEntity.toMemberCreateFormInput(): MemberCreateFormInput {
    return MemberCreateFormInput(
        name = name.orEmpty(),
        mobile = mobile.orEmpty(),
        memberCode = userNo.orEmpty(),
        sex = toMemberSexApiValue(sex),
        birthday = birthday.orEmpty(),
        address = address.orEmpty(),
        remark = remark.orEmpty()
    )
}

/**
 * Rebuilds the create or edit form from the detail state. A contact type the member lacks comes
 * through as "".
 */
private fun MemberCenterMemberDetailUiState.toMemberCreateFormInput(): MemberCreateFormInput {
    return MemberCreateFormInput(
        name = name,
        mobile = phone,
        memberCode = memberCode,
        sex = toMemberSexApiValue(contactValue(MemberCenterContactType.SEX)),
        birthday = contactValue(MemberCenterContactType.BIRTHDAY),
        address = contactValue(MemberCenterContactType.ADDRESS),
        remark = note
    )
}

/**
 * Only the first contact of the given type is used, and a missing one yields "".
 */
private fun MemberCenterMemberDetailUiState.contactValue(type: MemberCenterContactType): String {
    return contacts.firstOrNull { it.type == type }?.value.orEmpty()
}

/**
 * The balance text is the first balance metric's value, which the preview lists as the recharge
 * balance. If there are no metrics or that value is blank, it becomes "0". The available amount
 * comes from balanceAmount, so the two fields can differ.
 */
private fun MemberCenterMemberDetailUiState.toRechargeDialogUiState(
    unnamedMemberText: String
): MemberRechargeDialogUiState {
    return MemberRechargeDialogUiState(
        memberId = id,
        name = name.ifBlank { unnamedMemberText },
        phone = phone,
        memberCode = memberCode,
        balanceAmount = balances.firstOrNull()?.value.orEmpty().ifBlank { "0" },
        availableBalanceAmount = balanceAmount
    )
}

private fun java.math.BigDecimal.toRechargeAmountText(): String {
    return CoreMoneyFormatter.formatNumber(this, stripTrailingZeros = true)
}

private fun LazyListScope.MemberCenterMetricGrid(
    metrics: List<MemberCenterMetricItemUiState>,
    onMetricClick: ((MemberCenterMetricItemUiState) -> Unit)?
) {
    // Two metrics per row; the last row gets a spacer when the count is odd.
    val rowCount = (metrics.size + 1) / 2
    // Row keys are built from the label pair, so the same pair of labels must not appear twice or
    // the lazy list gets duplicate keys. For example, 5 metrics give 3 rows, and the last row's
    // key ends with ":".
    items(
        count = rowCount,
        key = { rowIndex ->
            val left = metrics[rowIndex * 2]
            val right = metrics.getOrNull(rowIndex * 2 + 1)
            "member_metric_row:${left.label}:${right?.label.orEmpty()}"
        },
        contentType = { "member_metric_row" }
    ) { rowIndex ->
        val left = metrics[rowIndex * 2]
        val right = metrics.getOrNull(rowIndex * 2 + 1)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.sdp),
            verticalAlignment = Alignment.Top
        ) {
            MemberCenterMetricItem(
                item = left,
                onClick = if (left.clickable && onMetricClick != null) {
                    // The click lambda is remembered per callback and item, so recomposition hands
                    // the item the same instance unless one of them changes.
                    remember(onMetricClick, left) { { onMetricClick(left) } }
                } else {
                    // A null click handler is passed when the metric is not clickable or no
                    // callback is given.
                    null
                },
                modifier = Modifier.weight(1f)
            )
            if (right != null) {
                MemberCenterMetricItem(
                    item = right,
                    onClick = if (right.clickable && onMetricClick != null) {
                        remember(onMetricClick, right) { { onMetricClick(right) } }
                    } else {
                        null
                    },
                    modifier = Modifier.weight(1f)
                )
            } else {
                // Takes the empty half of an odd final row so the lone left item keeps the same
                // width as the items above it.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

@Preview(
    showBackground = true,
    widthDp = 1120,
    heightDp = 720
)
@Composable
private fun MemberCenterGuidePreview() {
    OrderSystemTheme {
        MemberCenterScreen(
            uiState = MemberCenterUiState(),
            onEvent = {}
        )
    }
}

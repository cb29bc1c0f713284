package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDatePreset
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionUiState
import kotlinx.coroutines.Job

// Preview wrapper and small state setters that the screen's lambdas call to update their values.

@Preview
@Composable
private fun MemberTransactionDetailScreenPreview() {
    // The lambdas are no-ops, so taps in the preview change nothing. Only the values passed here
    // are shown.
    OrderSystemTheme {
        // The sample counts agree with each other: 0 in + 1 out + 0 consume = totalCount 1. The
        // single record's negative amount matches isPositive = false.
        MemberTransactionDetailScreen(
            MemberTransactionUiState(
                storeName = "示例门店",
                transactionCheckedInState = false,
                todayTransactionCount = "1",
                todayNewAddedCount = "1",
                onTransactionCheckedInChanged = {},
                searchKeyword = "",
                searchSuggestions = emptyList(),
                onSearchKeywordChanged = {},
                onSearchClick = {},
                datePreset = com.selvero.xyxpos.pos.bean.member.MemberTransactionDatePreset.TODAY,
                scopeOptions = listOf("会员(会员名)", "订单号", "储值订单号", "打印码", "会员电话"),
                selectedScope = "会员(会员名)",
                onDatePresetSelected = {},
                onScopeSelected = {},
                discountOptions = listOf("全部", "有优惠", "无优惠"),
                selectedDiscount = "全部",
                onDiscountSelected = {},
                typeInCount = 0,
                typeOutCount = 1,
                consumeCount = 0,
                totalCount = 1,
                isLoading = false,
                isRecordListEmpty = false,
                records = listOf(
                    MemberTransactionRecordUiState(
                        orderNo = "0300590960183936932830",
                        memberName = "会员_32830",
                        amountText = "-164.40",
                        balanceText = "",
                        typeText = "开单",
                        timeText = "2026-05-12 22:21:56",
                        createUserName = "示例-店长收银",
                        remark = "｜手机:13800000000｜整单折扣:95%",
                        isPositive = false
                    )
                )
            )
        )
    }
}

private fun setDatePreset(
    state: MutableState<MemberTransactionDatePreset>,
    value: MemberTransactionDatePreset
) {
    // Readers of this state recompose only when the new value differs under the state's equality
    // policy. Setting the same preset again causes no update.
    state.value = value
}

private fun setText(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText2(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setJob(
    state: MutableState<Job?>,
    value: Job?
) {
    // This only swaps the stored reference. Any Job held before keeps running unless it is
    // cancelled elsewhere. Passing null clears the slot.
    state.value = value
}

private fun setRecords(
    state: MutableState<List<MemberTransactionRecordUiState>>,
    value: List<MemberTransactionRecordUiState>
) {
    // The whole list is replaced, not edited in place. Compose only sees a write to the state
    // itself, so changes made inside a list would go unnoticed.
    state.value = value
}

private fun setLongValue(
    state: MutableState<Long?>,
    value: Long?
) {
    // Null is a valid value here. It leaves this slot empty rather than holding zero.
    state.value = value
}

private fun setLongValue2(
    state: MutableState<Long?>,
    value: Long?
) {
    state.value = value
}

private fun setLongValue3(
    state: MutableState<Long?>,
    value: Long?
) {
    state.value = value
}

private fun setDatePreset2(
    state: MutableState<MemberTransactionDatePreset>,
    value: MemberTransactionDatePreset
) {
    state.value = value
}

private fun setIntValue(
    state: MutableIntState,
    value: Int
) {
    // Writing intValue keeps the Int unboxed. MutableIntState avoids the boxing that a
    // MutableState<Int> would need.
    state.intValue = value
}

private fun setLongValue4(
    state: MutableState<Long?>,
    value: Long?
) {
    state.value = value
}

private fun setLongValue5(
    state: MutableState<Long?>,
    value: Long?
) {
    state.value = value
}

private fun setText3(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText4(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText5(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText6(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setMemUsers(
    state: MutableState<List<MemUserEntity>>,
    value: List<MemUserEntity>
) {
    state.value = value
}

private fun setText7(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText8(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setText9(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

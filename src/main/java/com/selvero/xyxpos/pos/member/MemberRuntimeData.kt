/*
 * Supplies blank starting UI states for the member center and member transaction screens. Literal
 * text fields are empty strings, while the matching resource IDs hold the text to show. Each call
 * builds a new instance.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterGuideUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDatePreset
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType
import com.selvero.xyxpos.pos.bean.member.MemberTransactionUiState

internal object MemberRuntimeData {

    /**
     * The member list starts empty. The guide is filled by position: five empty strings, a true
     * flag, a null, another empty string, then four string resources.
     */
    fun emptyMemberCenterUiState(): MemberCenterUiState = MemberCenterUiState(
        searchPlaceholder = "",
        addMemberButtonText = "",
        emptySearchText = "",
        searchPlaceholderResId = R.string.pos_mobile_phone_number_member_number_member_name_scan_code,
        addMemberButtonTextResId = R.string.pos_add_member,
        emptySearchTextResId = R.string.pos_inquire_by_entering_member_information_or_scanning_the_qr_code,
        members = emptyList(),
        guide = MemberCenterGuideUiState(
            "",
            "",
            "",
            "",
            "",
            true,
            null,
            "",
            R.string.pos_member_registration,
            R.string.pos_customers_can_scan_the_qr_code_on_their_mobile_phone,
            R.string.pos_member_tutorial,
            R.string.pos_the_store_clerk_scans_the_code_to_understand_the_membership,
        ),
    )

    /**
     * Starts on the THIS_MONTH preset and offers six transaction type filters in a fixed order,
     * with ALL first. The record list starts empty.
     */
    fun emptyMemberTransactionUiState(): MemberTransactionUiState = MemberTransactionUiState(
        "",
        "",
        MemberTransactionDatePreset.THIS_MONTH,
        "",
        listOf(
            MemberTransactionType.ALL,
            MemberTransactionType.CONSUME,
            MemberTransactionType.RECHARGE,
            MemberTransactionType.GIFT,
            MemberTransactionType.REFUND,
            MemberTransactionType.POINT,
        ),
        emptyList(),
        R.string.pos_enter_phone_member_no,
    )
}

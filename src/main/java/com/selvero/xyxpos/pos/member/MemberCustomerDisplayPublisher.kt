/*
 * Pushes member details from three member models onto the customer display through
 * CustomerDisplayManager.showMemberInfo, turning each model into plain strings first. Each
 * publisher picks a display name, formats money with CoreMoneyFormatter and maps free-text gender
 * through one shared converter. The caller's ownerToken is passed through unchanged. A null
 * member-center state clears the display to idle instead.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayMemberGender
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactType
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import java.math.BigDecimal

// Placeholder shown in the UI when a member field has no value.
private const val EMPTY_MEMBER_VALUE = "--"

fun MemUserEntity.publishToCustomerDisplay(
    context: Context,
    ownerToken: Long,
    amountDue: BigDecimal? = null
) {
    CustomerDisplayManager.showMemberInfo(
        memberName = name.orEmpty().ifBlank {
            context.getString(R.string.pos_unnamed_member)
        },
        phone = mobile.orEmpty(),
        memberId = userNo.orEmpty(),
        balance = totalAmount?.let { CoreMoneyFormatter.format(it) }.orEmpty(),
        payableAmount = amountDue?.let { CoreMoneyFormatter.format(it) }.orEmpty(),
        gender = sex.toCustomerDisplayMemberGender(),
        birthday = birthday.orEmpty(),
        ownerToken = ownerToken,
        email = email.orEmpty(),
        address = address.orEmpty()
    )
}

fun MemberCenterMemberDetailUiState?.publishToCustomerDisplay(
    context: Context,
    ownerToken: Long
) {
    // A null state means there is no member to show, so the display is set to idle.
    if (this == null) {
        CustomerDisplayManager.showIdle()
        return
    }
    CustomerDisplayManager.showMemberInfo(
        memberName = nameResId?.let(context::getString) ?: name,
        phone = phone,
        memberId = memberCode,
        balance = balanceAmount?.let { CoreMoneyFormatter.format(it) }.orEmpty(),
        gender = contactValue(MemberCenterContactType.SEX).toCustomerDisplayMemberGender(),
        birthday = contactValue(MemberCenterContactType.BIRTHDAY),
        ownerToken = ownerToken,
        email = contactValue(MemberCenterContactType.EMAIL),
        address = contactValue(MemberCenterContactType.ADDRESS)
    )
}

fun OpenDeskMemberUiState.publishToCustomerDisplay(
    context: Context,
    ownerToken: Long
) {
    CustomerDisplayManager.showMemberInfo(
        memberName = nameResId?.let(context::getString) ?: name,
        phone = phoneValue.takeUnless { it == EMPTY_MEMBER_VALUE }.orEmpty(),
        memberId = codeValue.takeUnless { it == EMPTY_MEMBER_VALUE }.orEmpty(),
        balance = balanceAmount?.let { CoreMoneyFormatter.format(it) }.orEmpty(),
        gender = genderValue.toCustomerDisplayMemberGender(),
        birthday = birthday,
        ownerToken = ownerToken,
        email = email,
        address = address
    )
}

/**
 * Input is trimmed and uppercased before matching, so " male" and "Male" both give MALE; "0" gives
 * MALE and "1" gives FEMALE; null or any other value gives UNKNOWN.
 */
private fun String?.toCustomerDisplayMemberGender(): CustomerDisplayMemberGender =
    when (this?.trim()?.uppercase()) {
        "0", "MALE", "MAN", "男" -> CustomerDisplayMemberGender.MALE
        "1", "FEMALE", "WOMAN", "女" -> CustomerDisplayMemberGender.FEMALE
        else -> CustomerDisplayMemberGender.UNKNOWN
    }

/**
 * Uses the first contact of the given type; if none exists, or its value is null, the result is
 * "".
 */
private fun MemberCenterMemberDetailUiState.contactValue(
    type: MemberCenterContactType
): String =
    contacts.firstOrNull { it.type == type }?.value.orEmpty()

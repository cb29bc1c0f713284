/*
 * Defines the member transaction filter choices, each carrying the string resource id shown as its
 * label.
 */
package com.selvero.xyxpos.pos.bean.member

import androidx.annotation.StringRes
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.pos.R

/**
 * 会员交易筛选类型
 */
enum class MemberTransactionType(@param:StringRes val labelResId: Int)
{
    /**
     * ALL is the only entry labelled from the core module's resources; every other entry uses this
     * module's R.
     */
    ALL(CoreR.string.core_common_all),
    REVOKE_RECHARGE(R.string.pos_reverse_top_up),
    CONSUME(R.string.pos_consumption),
    REFUND(R.string.pos_refund_2),
    RECHARGE(R.string.pos_top_up),
    GIFT(R.string.pos_member_transaction_gift),
    POINT(R.string.pos_points),
    MEMBER_LOGOUT(R.string.pos_member_cancellation),
    MEMBER_REGISTER(R.string.pos_member_registration),
    LEVEL_UP(R.string.pos_member_level_upgrade),
    CHANGE_EMAIL(R.string.pos_change_email_address),
    OTHER(R.string.pos_others),
}

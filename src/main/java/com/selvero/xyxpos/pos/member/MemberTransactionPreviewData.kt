/*
 * Builds sample member-transaction screen state for previews: a page with eleven transaction rows,
 * a list of type filters, and a revoke-recharge dialog. getPreviewMemberTransactionUiState passes
 * each row's values to buildPreviewRecord. buildPreviewRecord fills in a DETAIL-only action list
 * and a twelve-field detail list from defaultDetailFields unless the caller supplies its own, and
 * leaves the dialog null. Only the two RECHARGE rows get a revoke action and a dialog, both
 * derived from the shared previewRevokeDialogUiState. Every label and fixed text is a private
 * constant at the bottom, so these values can only be changed in this file.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.pos.bean.member.MemberTransactionDatePreset
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDetailFieldUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRevokeDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRowActionType
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRowActionUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType
import com.selvero.xyxpos.pos.bean.member.MemberTransactionUiState

/**
 * Rows 1 to 11 show the three shapes a record can take. Most rows take every default. Row 3
 * supplies both a revoke action and hand-written detail fields. Row 7 supplies a revoke action but
 * keeps the default detail fields, so its two change amounts show "--". The filter list holds six
 * types, while the rows also use types outside it, such as REVOKE_RECHARGE, MEMBER_REGISTER,
 * LEVEL_UP and CHANGE_EMAIL.
 */
internal fun getPreviewMemberTransactionUiState(): MemberTransactionUiState {
    // Rows 3 and 7 both read this one base dialog. Row 3 uses it as is, showing 80.24 and a gift
    // deduction of 10. Row 7 calls copy, which replaces four fields with the 120.00 amounts and a
    // deduction of 20 and leaves the base unchanged for row 3.
    val revokeDialogUiState = previewRevokeDialogUiState
    // Starts on TODAY with the first six type filters, ALL through POINT. Row order in records is
    // the display order the state carries; ids are unique but nothing here sorts by them.
    return MemberTransactionUiState(
        pageTitle = TEXT_MEMBER_CENTER,
        breadcrumbText = TEXT_TRANSACTION_DETAIL,
        datePreset = MemberTransactionDatePreset.TODAY,
        searchPlaceholder = TEXT_SEARCH_PLACEHOLDER,
        transactionTypes = listOf(
            MemberTransactionType.ALL,
            MemberTransactionType.CONSUME,
            MemberTransactionType.RECHARGE,
            MemberTransactionType.GIFT,
            MemberTransactionType.REFUND,
            MemberTransactionType.POINT
        ),
        records = listOf(
            buildPreviewRecord(
                id = 1L,
                transactionTimeText = "21/02/2026 03:00:00",
                transactionType = MemberTransactionType.REVOKE_RECHARGE,
                memberName = "Dennis Kibet",
                phoneNumber = "12567890123",
                memberCode = "5123 4567 8901 2346",
                payMethodText = TEXT_CASH
            ),
            buildPreviewRecord(
                id = 2L,
                transactionTimeText = "12/02/2026 03:00:00",
                transactionType = MemberTransactionType.CONSUME,
                memberName = "Jón Cooper",
                phoneNumber = "15901234567",
                memberCode = "3333 3333 3333 3333",
                payMethodText = TEXT_BALANCE
            ),
            buildPreviewRecord(
                id = 3L,
                transactionTimeText = "12/02/2026 03:00:00",
                transactionType = MemberTransactionType.RECHARGE,
                memberName = "Þorsteinn Æbelø",
                phoneNumber = "17345678901",
                memberCode = "9702 4816 3254 7089",
                payMethodText = "AliPay",
                actions = listOf(
                    MemberTransactionRowActionUiState(
                        text = TEXT_ACTION_DETAIL,
                        actionType = MemberTransactionRowActionType.DETAIL
                    ),
                    MemberTransactionRowActionUiState(
                        text = TEXT_ACTION_REVOKE_RECHARGE,
                        actionType = MemberTransactionRowActionType.REVOKE_RECHARGE
                    )
                ),
                detailFields = rechargeDetailFields(),
                revokeDialogUiState = revokeDialogUiState
            ),
            buildPreviewRecord(
                id = 4L,
                transactionTimeText = "12/02/2026 03:00:00",
                transactionType = MemberTransactionType.MEMBER_LOGOUT,
                memberName = "Juan Schwartz",
                phoneNumber = "19567890123",
                memberCode = "8602 3951 4278 1634",
                payMethodText = TEXT_CASH
            ),
            buildPreviewRecord(
                id = 5L,
                transactionTimeText = "12/02/2026 03:00:00",
                transactionType = MemberTransactionType.MEMBER_REGISTER,
                memberName = "Adrián Ashaikh",
                phoneNumber = "13512345678",
                memberCode = "8264 1093 5023 3468",
                payMethodText = "--"
            ),
            buildPreviewRecord(
                id = 6L,
                transactionTimeText = "12/02/2026 03:00:00",
                transactionType = MemberTransactionType.LEVEL_UP,
                memberName = "Vijay Kučera",
                phoneNumber = "18345678901",
                memberCode = "1234 5678 9012 3456",
                payMethodText = "--"
            ),
            buildPreviewRecord(
                id = 7L,
                transactionTimeText = "12/02/2026 03:00:00",
                transactionType = MemberTransactionType.RECHARGE,
                memberName = "Adrián Smits",
                phoneNumber = "16345678901",
                memberCode = "5123 4567 8901 2346",
                payMethodText = TEXT_CASH,
                actions = listOf(
                    MemberTransactionRowActionUiState(
                        text = TEXT_ACTION_DETAIL,
                        actionType = MemberTransactionRowActionType.DETAIL
                    ),
                    MemberTransactionRowActionUiState(
                        text = TEXT_ACTION_REVOKE_RECHARGE,
                        actionType = MemberTransactionRowActionType.REVOKE_RECHARGE
                    )
                ),
                revokeDialogUiState = revokeDialogUiState.copy(
                    refundAmountText = "$ 120.00",
                    deductGiftAmountText = "20",
                    submitButtonText = "退款$120.00",
                    confirmTitle = "退款 $ 120.00"
                )
            ),
            buildPreviewRecord(
                id = 8L,
                transactionTimeText = "12/02/2026 03:00:00",
                transactionType = MemberTransactionType.CONSUME,
                memberName = "Óscar Żak",
                phoneNumber = "16901234567",
                memberCode = "5123 4567 8901 2346",
                payMethodText = TEXT_BALANCE
            ),
            buildPreviewRecord(
                id = 9L,
                transactionTimeText = "12/02/2026 03:00:00",
                transactionType = MemberTransactionType.CONSUME,
                memberName = "Ragnheiður Shehu",
                phoneNumber = "16345678901",
                memberCode = "5123 4567 8901 2346",
                payMethodText = TEXT_BALANCE
            ),
            buildPreviewRecord(
                id = 10L,
                transactionTimeText = "12/02/2026 03:00:00",
                transactionType = MemberTransactionType.CONSUME,
                memberName = "Uwe Őhlschlägerová",
                phoneNumber = "13456789012",
                memberCode = "5123 4567 8901 2346",
                payMethodText = TEXT_BALANCE
            ),
            buildPreviewRecord(
                id = 11L,
                transactionTimeText = "12/02/2026 03:00:00",
                transactionType = MemberTransactionType.CHANGE_EMAIL,
                memberName = "Elke Goldstein",
                phoneNumber = "13678901234",
                memberCode = "5123 4567 8901 2346",
                payMethodText = "QRIS"
            )
        )
    )
}

/**
 * The amount appears three times in three formats: "$ 80.24" in refundAmountText, "退款$80.24" (no space)
 * in the button, and "退款 $ 80.24" in the confirm title. An override such as record 7's changes all
 * three together.
 */
internal val previewRevokeDialogUiState: MemberTransactionRevokeDialogUiState =
    MemberTransactionRevokeDialogUiState(
        title = TEXT_REVOKE_RECHARGE,
        warningText = TEXT_WARNING_REVOKE,
        refundAmountText = "$ 80.24",
        deductGiftAmountText = "10",
        refundMethodText = "原路退回-Alipay",
        reasonOptions = listOf(
            TEXT_REASON_MISTAKE,
            TEXT_REASON_AMOUNT_ERROR,
            TEXT_REASON_CANCEL
        ),
        customReasonPlaceholder = TEXT_CUSTOM_REASON_PLACEHOLDER,
        submitButtonText = "退款$80.24",
        confirmTitle = "退款 $ 80.24",
        confirmMessage = TEXT_REFUND_CONFIRM_MESSAGE,
        confirmButtonText = TEXT_CONFIRM_REFUND
    )

/**
 * The parameter names end in Text or Number, while the record's fields do not. The defaults are
 * evaluated on each call, and detailFields is computed from the earlier parameters of the same
 * call. For example, row 2 gets a detail list whose time, type, name, phone, code and pay method
 * match its own row. If actions is left at its default, the row offers only DETAIL. If
 * revokeDialogUiState is left at its default, revokeDialog is null.
 */
private fun buildPreviewRecord(
    id: Long,
    transactionTimeText: String,
    transactionType: MemberTransactionType,
    memberName: String,
    phoneNumber: String,
    memberCode: String,
    payMethodText: String,
    actions: List<MemberTransactionRowActionUiState> = listOf(
        MemberTransactionRowActionUiState(
            text = TEXT_ACTION_DETAIL,
            actionType = MemberTransactionRowActionType.DETAIL
        )
    ),
    detailFields: List<MemberTransactionDetailFieldUiState> = defaultDetailFields(
        transactionTimeText = transactionTimeText,
        transactionType = transactionType,
        memberName = memberName,
        phoneNumber = phoneNumber,
        memberCode = memberCode,
        payMethodText = payMethodText
    ),
    revokeDialogUiState: MemberTransactionRevokeDialogUiState? = null
): MemberTransactionRecordUiState {
    // Copies the arguments one-to-one under the record's field names: transactionTimeText becomes
    // transactionTime, phoneNumber becomes phone, payMethodText becomes payMethod and
    // revokeDialogUiState becomes revokeDialog. Nothing is checked or reformatted here.
    return MemberTransactionRecordUiState(
        id = id,
        transactionTime = transactionTimeText,
        transactionType = transactionType,
        memberName = memberName,
        phone = phoneNumber,
        memberCode = memberCode,
        payMethod = payMethodText,
        actions = actions,
        detailFields = detailFields,
        revokeDialog = revokeDialogUiState
    )
}

/**
 * Takes the six values that vary by row and adds six fixed ones: email, source, operator, both
 * balance-change amounts and note. Each fixed value is the same for every row that uses this
 * default.
 */
private fun defaultDetailFields(
    transactionTimeText: String,
    transactionType: MemberTransactionType,
    memberName: String,
    phoneNumber: String,
    memberCode: String,
    payMethodText: String
): List<MemberTransactionDetailFieldUiState> {
    // Returns twelve entries in a fixed label order. rechargeDetailFields repeats this same order,
    // so a label added or moved here must also change there to keep the two lists aligned. The
    // type entry has an empty value and passes the type only through transactionType.labelResId,
    // so this list holds no text for the type. The two change amounts and the note are always "--"
    // in this list.
    return listOf(
        MemberTransactionDetailFieldUiState(
            label = FIELD_TRANSACTION_TIME,
            value = transactionTimeText
        ),
        MemberTransactionDetailFieldUiState(
            label = FIELD_TRANSACTION_TYPE,
            value = "",
            labelResId = transactionType.labelResId
        ),
        MemberTransactionDetailFieldUiState(
            label = FIELD_MEMBER_NAME,
            value = memberName
        ),
        MemberTransactionDetailFieldUiState(
            label = FIELD_PHONE,
            value = phoneNumber
        ),
        MemberTransactionDetailFieldUiState(
            label = FIELD_EMAIL,
            value = "member.demo@mail.example"
        ),
        MemberTransactionDetailFieldUiState(
            label = FIELD_MEMBER_CODE,
            value = memberCode
        ),
        MemberTransactionDetailFieldUiState(
            label = FIELD_PAY_METHOD,
            value = payMethodText
        ),
        MemberTransactionDetailFieldUiState(
            label = FIELD_SOURCE,
            value = TEXT_POS
        ),
        MemberTransactionDetailFieldUiState(
            label = FIELD_OPERATOR,
            value = "Shankar Jäger"
        ),
        MemberTransactionDetailFieldUiState(
            label = FIELD_TOP_UP_BALANCE_CHANGE_AMOUNT,
            value = "--"
        ),
        MemberTransactionDetailFieldUiState(
            label = FIELD_GIFT_BALANCE_CHANGE_AMOUNT,
            value = "--"
        ),
        MemberTransactionDetailFieldUiState(
            label = FIELD_NOTE,
            value = "--"
        )
    )
}

/**
 * Holds the detail fields for row 3 only. The time, name, phone, code and pay method are written
 * out again rather than taken from row 3's arguments, so editing row 3 means editing these
 * literals as well. Unlike the default list, it shows 300 and 30 as the top-up and gift change
 * amounts.
 */
private fun rechargeDetailFields(): List<MemberTransactionDetailFieldUiState> {
    // The two-argument calls pass label and value by position. The type entry needs named
    // arguments because it sets labelResId and leaves value empty, as the default list does.
    return listOf(
        MemberTransactionDetailFieldUiState(FIELD_TRANSACTION_TIME, "12/02/2026 03:00:00"),
        MemberTransactionDetailFieldUiState(
            label = FIELD_TRANSACTION_TYPE,
            value = "",
            labelResId = MemberTransactionType.RECHARGE.labelResId
        ),
        MemberTransactionDetailFieldUiState(FIELD_MEMBER_NAME, "Þorsteinn Æbelø"),
        MemberTransactionDetailFieldUiState(FIELD_PHONE, "17345678901"),
        MemberTransactionDetailFieldUiState(FIELD_EMAIL, "member.demo@mail.example"),
        MemberTransactionDetailFieldUiState(FIELD_MEMBER_CODE, "9702 4816 3254 7089"),
        MemberTransactionDetailFieldUiState(FIELD_PAY_METHOD, "AliPay"),
        MemberTransactionDetailFieldUiState(FIELD_SOURCE, TEXT_POS),
        MemberTransactionDetailFieldUiState(FIELD_OPERATOR, "Shankar Jäger"),
        MemberTransactionDetailFieldUiState(FIELD_TOP_UP_BALANCE_CHANGE_AMOUNT, "300"),
        MemberTransactionDetailFieldUiState(FIELD_GIFT_BALANCE_CHANGE_AMOUNT, "30"),
        MemberTransactionDetailFieldUiState(FIELD_NOTE, "--")
    )
}

/**
 * These three constants fill the page title, the breadcrumb and the search placeholder of the
 * screen state.
 */
private const val TEXT_MEMBER_CENTER = "会员中心"
private const val TEXT_TRANSACTION_DETAIL = "交易明细"
private const val TEXT_SEARCH_PLACEHOLDER = "输入手机号/会员号"
/**
 * The FIELD_ constants through FIELD_NOTE are the twelve detail labels, shared by
 * defaultDetailFields and rechargeDetailFields.
 */
private const val FIELD_TRANSACTION_TIME = "交易时间"
private const val FIELD_TRANSACTION_TYPE = "交易类型"
private const val FIELD_MEMBER_NAME = "会员姓名"
private const val FIELD_PHONE = "手机号"
private const val FIELD_EMAIL = "邮箱"
private const val FIELD_MEMBER_CODE = "会员号"
private const val FIELD_PAY_METHOD = "支付方式"
private const val FIELD_SOURCE = "来源"
private const val FIELD_OPERATOR = "操作人"
private const val FIELD_TOP_UP_BALANCE_CHANGE_AMOUNT = "实充变动金额"
private const val FIELD_GIFT_BALANCE_CHANGE_AMOUNT = "赠送变动金额"
private const val FIELD_NOTE = "备注"
/**
 * These two texts label the row buttons. The DETAIL text goes on every row; the revoke text goes
 * only on rows 3 and 7.
 */
private const val TEXT_ACTION_DETAIL = "详情"
private const val TEXT_ACTION_REVOKE_RECHARGE = "撤销充值"
/**
 * Has the same text as TEXT_ACTION_REVOKE_RECHARGE but is used only for the dialog title. Changing
 * one does not change the other.
 */
private const val TEXT_REVOKE_RECHARGE = "撤销充值"
/**
 * Fills the dialog's warningText. It states that a revoke allows only a one-time refund, and that
 * it is not supported when the member's remaining stored balance is below the original recharge
 * amount.
 */
private const val TEXT_WARNING_REVOKE =
    "本次撤销仅支持一次性退款操作。若当前会员储值账户剩余余额小于原充值金额，将不支持撤销。撤销后其他储值相关权益全部作废。"
/**
 * These three entries make up the dialog's fixed reasonOptions list, in display order.
 * TEXT_CUSTOM_REASON_PLACEHOLDER fills the separate free-text field.
 */
private const val TEXT_REASON_MISTAKE = "操作失误"
private const val TEXT_REASON_AMOUNT_ERROR = "金额输入错误"
private const val TEXT_REASON_CANCEL = "顾客临时取消"
private const val TEXT_CUSTOM_REASON_PLACEHOLDER = "请输入自定义原因"
/**
 * The confirm message and button text stay the same when row 7 overrides the dialog, because its
 * copy leaves these two fields untouched.
 */
private const val TEXT_REFUND_CONFIRM_MESSAGE = "请与顾客核实清楚，仅支持一次退款，确认后点击确认退款"
private const val TEXT_CONFIRM_REFUND = "确认退款"
/**
 * These two are shared pay-method values. Rows 1, 4 and 7 use cash and rows 2, 8, 9 and 10 use
 * balance. Other pay methods such as "AliPay", "QRIS" and "--" are written inline at each row.
 */
private const val TEXT_CASH = "现金"
private const val TEXT_BALANCE = "余额"
/**
 * Fills the source field in both detail lists, so every row reports this same source.
 */
private const val TEXT_POS = "POS"

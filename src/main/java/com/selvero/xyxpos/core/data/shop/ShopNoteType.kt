/*
 * Names the note and reason categories. Each code is the exact string that toShopNotes compares
 * with ShopNoteEntity.code, so changing a code stops notes saved under the old code from matching.
 */
package com.selvero.xyxpos.core.data.shop

/**
 * Matching uses plain, case-sensitive string equality.
 */
enum class ShopNoteType(val code: String) {
    SINGLE_ITEM_NOTE("single.item.note"),
    TABLE_OR_ORDER_NOTE("table.or.order.note"),
    SINGLE_ITEM_DISCOUNT_REASON("single.item.discount.reason"),
    TABLE_OR_ORDER_DISCOUNT_REASON("table.or.order.discount.reason"),
    GIVEAWAY_REASON("giveaway.reason"),
    FREE_REASON("free.reason"),
    RETURN_REASON("return.reason"),
    REJECT_REASON("reject.reason"),
    ORDER_VOID_REASON("order.void.reason"),
    CANCEL_REASON("cancel.reason"),
    CANCEL_TABLE_REASON("cancel.table.reason"),
    RETURN_REFUND_REASON("return.refund.reason"),
    REOPEN_ACCOUNT_REASON("reopen.account.reason"),
    CANCEL_PAYMENT_REASON("cancel.payment.reason"),
    CANCEL_RECHARGE_REASON("cancel.recharge.reason"),
    CANCEL_MEMBER_REASON("cancel.member.reason")
}

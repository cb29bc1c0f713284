/*
 * Lists the order payment method kinds, each carrying its badge background colour; the empty
 * companion lets fromCodeOrName attach to the type.
 */
package com.selvero.xyxpos.pos.bean.order

import androidx.compose.ui.graphics.Color

enum class OrderPaymentMethodType(val badgeBackgroundColor: Color) {
    CASH(Color(0xFF7B899C)),
    BANK_TRANSFER(Color(0xFF5C8DFF)),
    QR_CODE(Color(0xFF6F62FF)),
    CASH_RMB(Color(0xFFFFA048)),
    BANK_CARD(Color(0xFFC87418)),
    MEMBER_BALANCE(Color(0xFFFF8C42)),
    QRIS(Color(0xFF151515)),
    EDC(Color(0xFF6AB86D)),
    /**
     * Shares its colour with BANK_TRANSFER, as OTHER does with CASH.
     */
    NFC(Color(0xFF5C8DFF)),
    OTHER(Color(0xFF7B899C));

    companion object
}

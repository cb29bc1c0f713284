/*
 * Holds the permission code strings, grouped by menu. Each group has a MENU code, and most action
 * codes are that MENU value plus an action suffix. PosPermissionSnapshot.decision matches these
 * strings by exact equality against a role's permission set, so changing a value changes which
 * roles grant it.
 */
package com.selvero.xyxpos.core.data.permission

object PosPermissionCode {
    object TableOrder {
        const val MENU = "pos_tableOrder"
        const val OPEN_DESK = "pos_tableOrder_openDesk"
        const val CANCEL_OPEN_DESK = "pos_tableOrder_cancelOpenDesk"
        const val MOVE_DESK = "pos_tableOrder_moveDesk"
        const val EDIT_ORDER_INFO = "pos_tableOrder_editOrderInfo"
        const val SUBMIT_ORDER = "pos_tableOrder_submitOrder"
        const val SUBMIT_ADDED_DISH = "pos_tableOrder_submitAddedDish"
        const val RESTRUCTURE_ORDER = "pos_tableOrder_restructureOrder"
        const val VOID_ORDER = "pos_tableOrder_voidOrder"
        const val REFUND_DISH = "pos_tableOrder_refundDish"
        const val DISCOUNT_ORDER = "pos_tableOrder_discountOrder"
        const val FREE_ORDER = "pos_tableOrder_freeOrder"
        const val SET_ADDITIONAL_FEE = "pos_tableOrder_setAdditionalFee"
        const val ERASE_AMOUNT = "pos_tableOrder_eraseAmount"
        const val PAY_ORDER = "pos_tableOrder_payOrder"
        const val CANCEL_PAYMENT = "pos_tableOrder_cancelPayment"
        const val REFUND_PAYMENT = "pos_tableOrder_refundPayment"
        const val APPROVE_ORDER = "pos_tableOrder_approveOrder"
        const val REJECT_ORDER = "pos_tableOrder_rejectOrder"
        const val COMPLETE_ORDER = "pos_tableOrder_completeOrder"
    }

    object OrderManager {
        const val MENU = "pos_orderManager"
        const val REFUND = "pos_orderManager_refund"
        const val RE_CHECKOUT = "pos_orderManager_reCheckout"
    }

    object Settings {
        const val MENU = "pos_settings"
        const val BUSINESS = "pos_settings_business"
        const val KDS = "pos_settings_kds"
        const val DEVICES = "pos_settings_devices"
        const val PRINTER = "pos_settings_printer"
        /**
         * The value's suffix is cashDrawer, not the constant's name.
         */
        const val OPEN_CASH_DRAWER = "pos_settings_cashDrawer"
        const val EDIT_CASH_RESERVE = "pos_settings_editCashReserve"
    }

    object Pickup {
        const val MENU = "pos_pickup"
        /**
         * This value uses the Settings prefix, not pos_pickup, yet the catalog files it under
         * Pickup.MENU.
         */
        const val SETTINGS = "pos_settings_pickup"
    }

    object SelfSettings {
        const val MENU = "pos_selfSettings"
    }
}

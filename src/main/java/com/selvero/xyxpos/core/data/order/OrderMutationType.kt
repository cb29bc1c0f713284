/*
 * Names each kind of order mutation.
 */
package com.selvero.xyxpos.core.data.order

enum class OrderMutationType {
    CREATE_ORDER,
    CREATE_QUICK_ORDER,
    ADD_DISH,
    RETRIEVE_HELD_ORDER,
    UPDATE_REMARK,
    UPDATE_DINERS,
    UPDATE_DINING_TYPE,
    UPDATE_MEMBER,
    UPDATE_SERVICE_STAFF,
    CANCEL_ORDER,
    CANCEL_DISH,
    MOVE_ORDER,
    SPLIT_ORDER,
    UPDATE_SETTLEMENT,
    COMPLETE_SETTLEMENT,
    REVOKE_PAYMENT,
    URGE_DISH,
    REFUND_ORDER,
    PAYMENT_COMMIT;

    /**
     * This is true only for CREATE_ORDER, CREATE_QUICK_ORDER and ADD_DISH. Every other type,
     * including SPLIT_ORDER and MOVE_ORDER, reports false.
     */
    val carriesNewItems: Boolean
        get() = this == CREATE_ORDER || this == CREATE_QUICK_ORDER || this == ADD_DISH
}

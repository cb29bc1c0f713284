/*
 * Order workflow stages; the last five mirror lifecycle end states.
 */
package com.selvero.xyxpos.pos.order

enum class OrderWorkflowStage {
    OPEN_DESK,
    INIT,
    ADD_DISH,
    CHECKOUT,
    PAY,
    SETTLE,
    REFUSE,
    CANCEL,
    RETURN,
    VOID
}

/*
 * Lists whether an order is being edited, before or after submission.
 */
package com.selvero.xyxpos.pos.order

enum class OrderActionEditMode {
    NONE,
    EDIT_UNSUBMIT,
    EDIT_SUBMITTED
}

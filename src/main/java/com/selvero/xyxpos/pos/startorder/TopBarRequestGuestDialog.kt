/*
 * A function object that calls the controller's requestGuestDialog each time it is invoked,
 * standing in for a () -> Unit.
 */
package com.selvero.xyxpos.pos.startorder

import com.selvero.xyxpos.pos.order.OrderTopBarController

private class TopBarRequestGuestDialog(
    private val controller: OrderTopBarController
) : () -> Unit {
    override fun invoke() {
        controller.requestGuestDialog()
    }
}

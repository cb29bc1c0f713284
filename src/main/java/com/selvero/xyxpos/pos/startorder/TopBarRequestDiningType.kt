/*
 * A function object that passes each chosen dining type to the controller's requestDiningType, so
 * it can be used wherever a (StartOrderDiningType) -> Unit is expected.
 */
package com.selvero.xyxpos.pos.startorder

import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType
import com.selvero.xyxpos.pos.order.OrderTopBarController

private class TopBarRequestDiningType(
    private val controller: OrderTopBarController
) : (StartOrderDiningType) -> Unit {
    override fun invoke(option: StartOrderDiningType) {
        controller.requestDiningType(option)
    }
}

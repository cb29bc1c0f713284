/*
 * Wraps the same device order-reporting check as a Boolean function, evaluated afresh on each
 * call.
 */
package com.selvero.xyxpos.ordersystem

internal class CanReportOrdersRecheck(
    private val app: PosApplication
) : () -> Boolean {

    override fun invoke(): Boolean {
        return app.canCurrentDeviceReportOrders()
    }
}

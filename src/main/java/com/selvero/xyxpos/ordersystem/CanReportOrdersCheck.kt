/*
 * Exposes the application's device order-reporting check as a Boolean function.
 */
package com.selvero.xyxpos.ordersystem

internal class CanReportOrdersCheck(
    private val app: PosApplication
) : () -> Boolean {

    override fun invoke(): Boolean {
        return app.canCurrentDeviceReportOrders()
    }
}

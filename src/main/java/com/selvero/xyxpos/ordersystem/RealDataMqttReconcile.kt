/*
 * Asks RealDataMqttRefreshService to reconcile for the given application.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService

internal fun reconcileRealDataMqtt(application: PosApplication) {
    RealDataMqttRefreshService.reconcile(application)
}

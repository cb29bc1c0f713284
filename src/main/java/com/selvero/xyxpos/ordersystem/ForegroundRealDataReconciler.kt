/*
 * Passes the application to the real-data MQTT refresh service's reconcile step.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService

private fun PosApplication.reconcileRealDataOnForeground() {
  RealDataMqttRefreshService.reconcile(this)
}

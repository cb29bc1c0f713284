/*
 * Pairs a device id and serial, rejecting non-positive ids or blank serials.
 */
package com.selvero.xyxpos.core.data.handover

data class HandoverShiftOpenSource(val deviceId: Long, val deviceSn: String) { init { require(deviceId > 0L && deviceSn.isNotBlank()) } }

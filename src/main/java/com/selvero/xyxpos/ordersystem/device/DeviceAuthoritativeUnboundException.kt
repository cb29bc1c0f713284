/*
 * IllegalStateException subtype that carries only a message and no extra state.
 */
package com.selvero.xyxpos.ordersystem.device

class DeviceAuthoritativeUnboundException(message: String) : IllegalStateException(message)

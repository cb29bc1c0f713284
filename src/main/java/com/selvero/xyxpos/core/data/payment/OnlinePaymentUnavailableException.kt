/*
 * A ConnectException whose message is CODE, so connection-failure handlers also catch it.
 */
package com.selvero.xyxpos.core.data.payment

import java.net.ConnectException

class OnlinePaymentUnavailableException : ConnectException(CODE) {
    companion object {
        const val CODE = "ONLINE_PAYMENT_UNAVAILABLE"
    }
}

/*
 * Business endpoint kinds that sync peers and message sources resolve to.
 */
package com.selvero.xyxpos.sync.message

enum class BusinessMessageEndpoint {
    POS,
    WAITER,
    SELF_ORDER,
    KDS,
    H5,
    AD_DISPLAY,
    DINING_QUEUE,
    UNKNOWN
}

/*
 * Lists the service types that a KDS order filter can select.
 */
package com.selvero.xyxpos.kds.bean

enum class KdsServiceFilterType {
    ALL,
    DINE_IN,
    NO_TABLE_DINE_IN,
    TAKEAWAY
}

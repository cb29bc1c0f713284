/*
 * Lists three order service kinds, including dine-in with no table.
 */
package com.selvero.xyxpos.kds.bean

enum class KdsOrderServiceType {
    DINE_IN,
    NO_TABLE_DINE_IN,
    TAKEAWAY
}

/*
 * Declaration order sets ordinal and compareTo: CRITICAL is 0, NORMAL is 3.
 */
package com.selvero.xyxpos.kds.bean

enum class KdsPriorityLevel {
    CRITICAL,
    URGENT,
    WARNING,
    NORMAL
}

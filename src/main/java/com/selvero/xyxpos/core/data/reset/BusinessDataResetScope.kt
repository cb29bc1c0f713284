/*
 * Enumerates the two extents a business data reset can name.
 */
package com.selvero.xyxpos.core.data.reset

enum class BusinessDataResetScope {
    TABLES,
    ALL,
}

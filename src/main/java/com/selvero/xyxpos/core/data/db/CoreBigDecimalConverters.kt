package com.selvero.xyxpos.core.data.db

import androidx.room.TypeConverter
import java.math.BigDecimal

/**
 * Money and quantity columns are TEXT. A BigDecimal is stored as its plain string, so "10.50"
 * comes back with the same value and scale; null stays null both ways.
 */
class CoreBigDecimalConverters {
    @TypeConverter
    fun fromBigDecimal(value: BigDecimal?): String? = value?.toPlainString()

    @TypeConverter
    fun toBigDecimal(value: String?): BigDecimal? = value?.let(::BigDecimal)
}

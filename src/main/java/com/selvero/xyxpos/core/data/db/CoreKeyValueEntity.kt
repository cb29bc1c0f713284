/*
 * One row per key; updatedAt defaults to the object's creation time in epoch milliseconds.
 */
package com.selvero.xyxpos.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "core_key_value")
data class CoreKeyValueEntity(
    @PrimaryKey
    val key: String,
    val value: String,
    val updatedAt: Long = System.currentTimeMillis()
)

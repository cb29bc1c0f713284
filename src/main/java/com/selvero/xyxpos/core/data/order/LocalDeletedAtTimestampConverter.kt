package com.selvero.xyxpos.core.data.order

/**
 * Column names of the local soft-delete pair that several tables share: the flag (0 live, 1
 * deleted) and the deletion time in epoch milliseconds (0 while live).
 */
object LocalDeletedAtTimestampConverter {
    const val LOCAL_DELETED_FLAG_COLUMN_NAME = "is_deleted"
    const val LOCAL_DELETED_AT_COLUMN_NAME = "deleted_at"
}

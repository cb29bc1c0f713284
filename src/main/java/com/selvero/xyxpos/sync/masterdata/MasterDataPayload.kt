package com.selvero.xyxpos.sync.masterdata

/**
 * One master-data row as carried by a table snapshot: column or property name to value, the same
 * map that MasterDataTableSnapshot.rows holds.
 */
typealias MasterDataPayload = Map<String, Any?>

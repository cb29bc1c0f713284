/*
 * Pairs a row's index with its raw, undecoded value.
 */
package com.selvero.xyxpos.sync.masterdata

data class MasterDataMalformedRow(
    val index: Int,
    val raw: Any?,
)

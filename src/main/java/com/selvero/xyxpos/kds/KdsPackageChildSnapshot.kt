/*
 * Immutable value holding one package child's name, quantity and nullable stallId.
 */
package com.selvero.xyxpos.kds

data class KdsPackageChildSnapshot(
    val name: String,
    val quantity: Int,
    val stallId: Long?
)

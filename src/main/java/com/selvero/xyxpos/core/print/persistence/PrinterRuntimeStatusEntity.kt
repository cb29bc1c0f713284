/*
 * Records whether one printer in a department is currently working.
 */
package com.selvero.xyxpos.core.print.persistence

data class PrinterRuntimeStatusEntity(
    val deptId: Long,
    val printerId: Long,
    val isWorking: Boolean
)

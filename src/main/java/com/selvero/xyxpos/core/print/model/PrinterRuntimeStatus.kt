package com.selvero.xyxpos.core.print.model

/**
 * 打印机运行态。
 *
 * @property printerId 当前打印机ID
 * @property isWorking 是否正在执行打印任务
 */
data class PrinterRuntimeStatus(
    val printerId: Long,
    val isWorking: Boolean,
)

/*
 * Describes one printer's full setup: its connection, hardware, output type and per-scene
 * bindings.
 */
package com.selvero.xyxpos.core.print.model

/** 单台打印机的完整配置。 */
data class PrinterDeviceConfig(
    val id: Long,
    val name: String,
    val enabled: Boolean,
    val outputType: PrinterOutputType,
    val connection: PrinterConnectionConfig,
    val hardware: PrinterHardwareSpec,
    val bindings: List<PrinterSceneBinding>,
    val autoAssignedDeviceType: String? = null,
) {
    /**
     * Returns the bindings that are both enabled and match the scene, in list order; the result
     * may be empty.
     */
    fun findEnabledBindings(sceneType: PrinterSceneType): List<PrinterSceneBinding> = bindings.filter { it.enabled && it.sceneType == sceneType }
}

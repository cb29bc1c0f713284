package com.selvero.xyxpos.core.print.persistence

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.LabelSizeSpec
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth

internal object RoomPrinterConfigMapper {
    /**
     * These strings are what gets persisted in the connectionType and hardwareType columns, so
     * changing any value would make existing rows read back as Unknown. Both "unknown" constants
     * are only written: reading never matches them directly and lets them fall into the else
     * branches.
     */
    private const val CONNECTION_BUILT_IN = "built_in"
    private const val CONNECTION_USB = "usb"
    private const val CONNECTION_BLUETOOTH = "bluetooth"
    private const val CONNECTION_TCP = "tcp"
    private const val CONNECTION_SERIAL = "serial"
    private const val CONNECTION_UNKNOWN = "unknown"
    private const val HARDWARE_RECEIPT = "receipt"
    private const val HARDWARE_LABEL = "label"
    private const val HARDWARE_UNKNOWN = "unknown"

    fun toDeviceEntity(device: PrinterDeviceConfig): PrinterDeviceConfigEntity {
        val connectionFields = device.connection.toConnectionFields()
        val hardwareFields = device.hardware.toHardwareFields()
        return PrinterDeviceConfigEntity(
            ShopDataScope.currentShopIdOrNull() ?: -1L,
            id = device.id,
            name = device.name,
            enabled = device.enabled,
            outputType = device.outputType.name,
            connectionType = connectionFields.connectionType,
            usbVendorId = connectionFields.usbVendorId,
            usbProductId = connectionFields.usbProductId,
            usbProductName = connectionFields.usbProductName,
            connectionRawIdentifier = connectionFields.connectionRawIdentifier,
            tcpHost = connectionFields.tcpHost,
            tcpPort = connectionFields.tcpPort,
            bluetoothMacAddress = connectionFields.bluetoothMacAddress,
            serialPath = connectionFields.serialPath,
            serialBaudRate = connectionFields.serialBaudRate,
            connectionRawType = connectionFields.connectionRawType,
            connectionRawFeature = connectionFields.connectionRawFeature,
            hardwareType = hardwareFields.hardwareType,
            receiptPaperWidth = hardwareFields.receiptPaperWidth,
            receiptDefaultFont = hardwareFields.receiptDefaultFont,
            supportsCut = hardwareFields.supportsCut,
            supportsCashDrawer = hardwareFields.supportsCashDrawer,
            labelWidthMm = hardwareFields.labelWidthMm,
            labelHeightMm = hardwareFields.labelHeightMm,
            labelGapMm = hardwareFields.labelGapMm,
            labelDensity = hardwareFields.labelDensity,
            labelSpeed = hardwareFields.labelSpeed,
            autoAssignedDeviceType = device.autoAssignedDeviceType
        )
    }

    /**
     * Stall ids and action names are sorted before serialising, so equal sets always produce
     * identical text. For example, stalls {5, 2} become "[2,5]" whatever order the set iterates
     * in. Actions are stored by enum name, which is what the reader matches against.
     */
    fun toBindingEntity(binding: PrinterSceneBinding): PrinterSceneBindingEntity {
        val shopId = ShopDataScope.currentShopIdOrNull() ?: -1L
        val stallIds = JSON.toJSONString(binding.selectedStallIds.sorted())
        val kdsPrintActions = JSON.toJSONString(binding.kdsPrintActions.map { it.name }.sorted())
        return PrinterSceneBindingEntity(
            shopId,
            id = binding.id,
            printerId = binding.printerId,
            sceneType = binding.sceneType.name,
            enabled = binding.enabled,
            dispatchPolicy = binding.dispatchPolicy.name,
            splitByComboItem = binding.splitByComboItem,
            printDishCode = binding.printDishCode,
            printItemsMode = binding.printItemsMode.name,
            selectedStallIds = stallIds,
            kdsPrintActions = kdsPrintActions
        )
    }

    /**
     * A rule row links to its binding only through bindingId. copies and priority are stored
     * unchanged, with no range check here.
     */
    fun toRuleEntity(rule: PrinterDocumentRule): PrinterDocumentRuleEntity {
        return PrinterDocumentRuleEntity(
            ShopDataScope.currentShopIdOrNull() ?: -1L,
            id = rule.id,
            bindingId = rule.bindingId,
            documentType = rule.documentType.name,
            enabled = rule.enabled,
            copies = rule.copies,
            priority = rule.priority
        )
    }

    /**
     * Runtime status is keyed by printerId alone, plus the shop id; it is not nested under the
     * device row.
     */
    fun toRuntimeStatusEntity(status: PrinterRuntimeStatus): PrinterRuntimeStatusEntity {
        return PrinterRuntimeStatusEntity(
            ShopDataScope.currentShopIdOrNull() ?: -1L,
            printerId = status.printerId,
            isWorking = status.isWorking
        )
    }

    /**
     * Joins the three flat lists back into a tree. Output order follows deviceEntities, and
     * groupBy keeps the input order of bindings and rules within each group. A binding whose
     * printerId matches no device is silently dropped, and so is a rule whose bindingId matches no
     * binding.
     */
    fun toDomainDevices(
        deviceEntities: List<PrinterDeviceConfigEntity>,
        bindingEntities: List<PrinterSceneBindingEntity>,
        ruleEntities: List<PrinterDocumentRuleEntity>
    ): List<PrinterDeviceConfig> {
        // Grouping once turns each per-device and per-binding lookup into a map get instead of a
        // rescan of the full lists.
        val ruleEntitiesByBinding = ruleEntities.groupBy { it.bindingId }
        val bindingEntitiesByPrinter = bindingEntities.groupBy { it.printerId }
        return deviceEntities.map { deviceEntity ->
            val bindingEntities = bindingEntitiesByPrinter[deviceEntity.id].orEmpty()
            // Each binding gets enum fallbacks: UNKNOWN for the scene, ALL for dispatch policy and
            // items mode. Stall ids that are zero or negative are filtered out, so "[0,3,3]" reads
            // back as {3}. KDS action names that match no KdsPrintAction constant are dropped
            // rather than failing, so "[\"X\"]" yields an empty set.
            val bindings = bindingEntities.map { bindingEntity ->
                PrinterSceneBinding(
                    id = bindingEntity.id,
                    printerId = bindingEntity.printerId,
                    sceneType = bindingEntity.sceneType.toEnumOrDefault(PrinterSceneType.UNKNOWN),
                    enabled = bindingEntity.enabled,
                    dispatchPolicy = bindingEntity.dispatchPolicy.toEnumOrDefault(PrintDispatchPolicy.ALL),
                    splitByComboItem = bindingEntity.splitByComboItem,
                    printDishCode = bindingEntity.printDishCode,
                    printItemsMode = bindingEntity.printItemsMode.toEnumOrDefault(PrinterKitchenPrintItemsMode.ALL),
                    selectedStallIds = JSON.parseArray(bindingEntity.selectedStallIds, Long::class.java)
                        .filter { it > 0L }
                        .toSet(),
                    rules = ruleEntitiesByBinding[bindingEntity.id].orEmpty().map { ruleEntity ->
                        PrinterDocumentRule(
                            id = ruleEntity.id,
                            bindingId = ruleEntity.bindingId,
                            documentType = ruleEntity.documentType.toEnumOrDefault(PrinterDocumentType.UNKNOWN),
                            enabled = ruleEntity.enabled,
                            copies = ruleEntity.copies,
                            priority = ruleEntity.priority
                        )
                    },
                    kdsPrintActions = JSON.parseArray(bindingEntity.kdsPrintActions, String::class.java)
                        .mapNotNull { name -> enumValues<KdsPrintAction>().firstOrNull { it.name == name } }
                        .toSet()
                )
            }
            // Connection and hardware are rebuilt from the same row's discriminator columns. An
            // outputType text that is not a PrinterOutputType name becomes UNKNOWN.
            PrinterDeviceConfig(
                id = deviceEntity.id,
                name = deviceEntity.name,
                enabled = deviceEntity.enabled,
                outputType = deviceEntity.outputType.toEnumOrDefault(PrinterOutputType.UNKNOWN),
                connection = deviceEntity.toDomainConnection(),
                hardware = deviceEntity.toDomainHardware(),
                bindings = bindings,
                autoAssignedDeviceType = deviceEntity.autoAssignedDeviceType
            )
        }
    }

    /**
     * Maps one-to-one in input order, with no filtering and no dedup by printerId.
     */
    fun toDomainRuntimeStatuses(entities: List<PrinterRuntimeStatusEntity>): List<PrinterRuntimeStatus> {
        return entities.map { entity ->
            PrinterRuntimeStatus(
                printerId = entity.printerId,
                isWorking = entity.isWorking
            )
        }
    }

    /**
     * Dispatches on the stored discriminator. Any other text, including "unknown" or null,
     * produces Unknown, with rawType defaulting to 0 when the column is null. A missing serial
     * path or TCP host becomes an empty string, while baud rate, port and the USB and Bluetooth
     * fields pass through as stored.
     */
    private fun PrinterDeviceConfigEntity.toDomainConnection(): PrinterConnectionConfig {
        return when (connectionType) {
            CONNECTION_BUILT_IN -> PrinterConnectionConfig.BuiltIn
            CONNECTION_SERIAL -> PrinterConnectionConfig.Serial(
                path = serialPath.orEmpty(),
                baudRate = serialBaudRate
            )

            CONNECTION_TCP -> PrinterConnectionConfig.Tcp(
                host = tcpHost.orEmpty(),
                port = tcpPort
            )

            CONNECTION_USB -> PrinterConnectionConfig.Usb(
                vendorId = usbVendorId,
                productId = usbProductId,
                productName = usbProductName,
                rawIdentifier = connectionRawIdentifier
            )

            CONNECTION_BLUETOOTH -> PrinterConnectionConfig.Bluetooth(
                macAddress = bluetoothMacAddress,
                rawIdentifier = connectionRawIdentifier
            )

            else -> PrinterConnectionConfig.Unknown(
                rawType = connectionRawType ?: 0,
                rawFeature = connectionRawFeature
            )
        }
    }

    /**
     * Receipt paper width falls back to UNKNOWN and the font to MEDIUM when the stored name is
     * blank or unrecognised. Any hardwareType other than the two known strings yields Unknown.
     */
    private fun PrinterDeviceConfigEntity.toDomainHardware(): PrinterHardwareSpec {
        return when (hardwareType) {
            HARDWARE_RECEIPT -> PrinterHardwareSpec.Receipt(
                paperWidth = receiptPaperWidth.toEnumOrDefault(ReceiptPaperWidth.UNKNOWN),
                defaultFont = receiptDefaultFont.toEnumOrDefault(PaperFont.MEDIUM),
                supportsCut = supportsCut,
                supportsCashDrawer = supportsCashDrawer
            )

            HARDWARE_LABEL -> PrinterHardwareSpec.Label(
                labelSize = if (labelWidthMm != null && labelHeightMm != null) {
                    LabelSizeSpec(
                        widthMm = labelWidthMm,
                        heightMm = labelHeightMm,
                        gapMm = labelGapMm
                    )
                } else {
                    null
                },
                density = labelDensity,
                speed = labelSpeed,
                gapMm = labelGapMm
            )

            else -> PrinterHardwareSpec.Unknown
        }
    }

    /**
     * The when is exhaustive over the sealed connection variants. Each branch fills only its own
     * columns and leaves every other one at its null default. Unknown is written with the
     * "unknown" discriminator, and on reading it reaches the else branch, which restores rawType
     * and rawFeature.
     */
    private fun PrinterConnectionConfig.toConnectionFields(): ConnectionFields {
        return when (this) {
            PrinterConnectionConfig.BuiltIn -> ConnectionFields(
                connectionType = CONNECTION_BUILT_IN
            )

            is PrinterConnectionConfig.Serial -> ConnectionFields(
                connectionType = CONNECTION_SERIAL,
                serialPath = path,
                serialBaudRate = baudRate
            )

            is PrinterConnectionConfig.Tcp -> ConnectionFields(
                connectionType = CONNECTION_TCP,
                tcpHost = host,
                tcpPort = port
            )

            is PrinterConnectionConfig.Usb -> ConnectionFields(
                connectionType = CONNECTION_USB,
                usbVendorId = vendorId,
                usbProductId = productId,
                usbProductName = productName,
                connectionRawIdentifier = rawIdentifier
            )

            is PrinterConnectionConfig.Bluetooth -> ConnectionFields(
                connectionType = CONNECTION_BLUETOOTH,
                bluetoothMacAddress = macAddress,
                connectionRawIdentifier = rawIdentifier
            )

            is PrinterConnectionConfig.Unknown -> ConnectionFields(
                connectionType = CONNECTION_UNKNOWN,
                connectionRawType = rawType,
                connectionRawFeature = rawFeature
            )
        }
    }

    /**
     * Receipt enums are stored by name so toEnumOrDefault can reverse them. For Label, width and
     * height come from the optional size spec and stay null when it is absent. The gap is taken
     * from the Label's own gapMm, not from the size spec.
     */
    private fun PrinterHardwareSpec.toHardwareFields(): HardwareFields {
        return when (this) {
            is PrinterHardwareSpec.Receipt -> HardwareFields(
                hardwareType = HARDWARE_RECEIPT,
                receiptPaperWidth = paperWidth.name,
                receiptDefaultFont = defaultFont.name,
                supportsCut = supportsCut,
                supportsCashDrawer = supportsCashDrawer
            )

            is PrinterHardwareSpec.Label -> HardwareFields(
                hardwareType = HARDWARE_LABEL,
                labelWidthMm = labelSize?.widthMm,
                labelHeightMm = labelSize?.heightMm,
                labelGapMm = gapMm,
                labelDensity = density,
                labelSpeed = speed
            )

            // Unknown hardware leaves the flags false, the gap at 0f and every other column null.
            PrinterHardwareSpec.Unknown -> HardwareFields(
                hardwareType = HARDWARE_UNKNOWN
            )
        }
    }

    /**
     * Intermediate holder so that toDeviceEntity can copy all connection columns uniformly. Every
     * column except the discriminator defaults to null.
     */
    private data class ConnectionFields(
        val connectionType: String,
        val usbVendorId: Int? = null,
        val usbProductId: Int? = null,
        val usbProductName: String? = null,
        val connectionRawIdentifier: String? = null,
        val tcpHost: String? = null,
        val tcpPort: Int? = null,
        val bluetoothMacAddress: String? = null,
        val serialPath: String? = null,
        val serialBaudRate: Int? = null,
        val connectionRawType: Int? = null,
        val connectionRawFeature: String? = null
    )

    /**
     * supportsCut, supportsCashDrawer and labelGapMm default to false and 0f rather than null.
     * Rows for non-receipt or non-label hardware therefore still store concrete values there.
     */
    private data class HardwareFields(
        val hardwareType: String,
        val receiptPaperWidth: String? = null,
        val receiptDefaultFont: String? = null,
        val supportsCut: Boolean = false,
        val supportsCashDrawer: Boolean = false,
        val labelWidthMm: Int? = null,
        val labelHeightMm: Int? = null,
        val labelGapMm: Float = 0f,
        val labelDensity: Int? = null,
        val labelSpeed: Int? = null
    )

    /**
     * Reverses the name-based storage used by the write side. Matching is exact and
     * case-sensitive, so "ALL" maps to ALL, but "all" or a removed constant name returns the
     * supplied default. The reified type parameter is what lets enumValues work inside this
     * generic helper.
     */
    private inline fun <reified T : Enum<T>> String?.toEnumOrDefault(default: T): T {
        /**
         * Null and blank, such as an empty or whitespace-only column, are treated the same and go
         * straight to the default.
         */
        return if (this.isNullOrBlank()) {
            default
        } else {
            enumValues<T>().firstOrNull { it.name == this } ?: default
        }
    }
}

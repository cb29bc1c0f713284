/*
 * Turns a PrintRequest into printer bytes for one device. render first derives text lines from the
 * payload shape (test payload, self-reception snapshot, handover payload, frozen KDS or
 * order-reference strings, plain line lists, or an order read from the database). It then picks
 * the output path: the dining-queue raster renderer, a TSPL label builder, a full raster fallback
 * when GBK cannot encode the text, or EscPosCommandBuilder. Order documents are read inside one
 * Room transaction scoped to a captured shop token. The layout helpers measure width in bytes of
 * RECEIPT_CHARSET, so all column math depends on that charset.
 */
package com.selvero.xyxpos.core.print.execute

import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderBatchFinancialPolicy
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsDiscountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.operationCount
import com.selvero.xyxpos.core.data.order.refundOperationCount
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderItemOptionDisplayFormatter
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPackageGoodsSnapshotParser
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentAmountFacts
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryMapper
import com.selvero.xyxpos.core.data.order.OrderRefundAuditStore
import com.selvero.xyxpos.core.data.order.recordedSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.applyCorrectedPricing
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.data.order.isEffectiveForOrder
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity
import com.selvero.xyxpos.core.data.shop.ShopPayeeBillLogoStore
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.PrintLocalizedText
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth
import com.selvero.xyxpos.core.print.request.DiningQueueReceiptPayload
import com.selvero.xyxpos.core.print.request.HandoverPrintPayload
import com.selvero.xyxpos.core.print.request.KdsOrderPrintPayload
import com.selvero.xyxpos.core.print.request.OrderPrintPayload
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.core.print.request.PrinterTestPrintPayload
import com.selvero.xyxpos.core.print.request.SelfPaidBillPrintPayload
import com.selvero.xyxpos.core.print.request.SelfReceptionPrintPayload
import com.selvero.xyxpos.core.print.request.SelfReceptionReceiptSnapshot
import com.selvero.xyxpos.core.print.resolve.ResolvedPrinterTarget
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.OrderUtil
import java.math.BigDecimal
import java.nio.charset.Charset
import java.util.Locale
import org.json.JSONException

/**
 * Resizes dash-only rows of KDS line lists to the device width, so a 48-dash rule arrives as 32
 * dashes on a 32-character printer. Other document types, empty lines and lines containing any
 * other character pass through unchanged.
 */
fun normalizeKdsPayloadLines(
    documentType: PrinterDocumentType,
    lines: List<String>,
    paperChars: Int,
): List<String> {
    if (documentType != PrinterDocumentType.KDS_SINGLE_GOODS &&
        documentType != PrinterDocumentType.KDS_GOODS_LIST
    ) {
        return lines
    }
    // The rule is at least one dash, even if paperChars is zero or negative.
    val exactPhysicalSeparator = "-".repeat(paperChars.coerceAtLeast(1))
    return lines.map { line ->
        if (line.isNotEmpty() && line.all { it == '-' }) {
            exactPhysicalSeparator
        } else {
            line
        }
    }
}

/**
 * 把统一打印请求渲染成打印机指令字节。
 */
class EscPosPrintRenderer {

    /**
     * Convenience overload that unpacks the resolved target's device and its scene binding, which
     * drives kitchen stall filtering.
     */
    fun render(target: ResolvedPrinterTarget, request: PrintRequest): ByteArray {
        return render(target.device, request, target.binding)
    }

    /**
     * The order of checks matters. The dining-queue shortcut runs before any payload decoding. An
     * empty line list returns zero bytes before any title or logo work. The label path and the
     * raster fallback are both tried before the ESC/POS text builder.
     */
    fun render(
        device: PrinterDeviceConfig,
        request: PrintRequest,
        kitchenBinding: PrinterSceneBinding? = null
    ): ByteArray {
        // 字符数按具体打印机的纸宽计算。
        val paperChars = device.paperChars()
        // 叫号小票交给专用渲染器。
        if (request.documentType == PrinterDocumentType.DINING_QUEUE) {
            // Only a decodable queue payload takes the dedicated raster path. If decode returns
            // null, the request continues through the generic flow below, where its type can still
            // trigger the raster fallback. Cutting is requested only for receipt hardware that
            // reports supportsCut.
            DiningQueueReceiptPayload.decode(request.payload)?.let { payload ->
                return DiningQueueReceiptRenderer.render(
                    payload,
                    paperChars,
                    (device.hardware as? PrinterHardwareSpec.Receipt)?.supportsCut == true
                )
            }
        }
        // The snapshot is decoded against the current shop id. When present, it outranks every
        // payload kind except a test payload when choosing the lines, the title and the payment
        // code.
        val selfReceptionSnapshot = SelfReceptionPrintPayload.decode(
            request,
            ShopDataScope.requireCurrentShopId()
        )
        val handoverPayload = HandoverPrintPayload.decode(request.payload)
        // A handover request whose payload does not decode is not treated as a handover snapshot
        // and falls through to the generic line sources.
        val handoverSnapshotDocument = request.documentType == PrinterDocumentType.HANDOVER && handoverPayload != null
        // Customer-layout types count as shop-titled only for an order reference. Because && binds
        // tighter than ||, the inner condition reads: the payload is neither a String nor a List,
        // or it is a String recognised as an order payload.
        val customerDocument = request.documentType.usesCustomerSummaryLayout() &&
            (request.payload !is String && request.payload !is List<*> || OrderPrintPayload.isOrderPayload(request.payload))
        // 收银类单据：订单载荷或自助收款快照。
        val cashierDocument = request.documentType in setOf(
            PrinterDocumentType.BILL,
            PrinterDocumentType.PRE_CHECK,
            PrinterDocumentType.REFUND,
            PrinterDocumentType.CANCEL
        ) && (
            request.payload !is String && request.payload !is List<*> ||
                OrderPrintPayload.isOrderPayload(request.payload) ||
                selfReceptionSnapshot != null
            )
        // 以店铺名作标题的单据。
        val shopIdentityDocument = cashierDocument || customerDocument || handoverSnapshotDocument
        // A test payload is recognised by shape before anything else and supplies both its own
        // lines and its own title.
        val testPrintPayload = if (PrinterTestPrintPayload.isPayload(request.payload)) {
            PrinterTestPrintPayload.read(request.payload)
        } else {
            null
        }
        // Line sources are tried in a fixed priority: test payload, self-reception snapshot at
        // this paper width, handover payload, then by payload type. A String payload is frozen KDS
        // text, an order reference, or raw text split on line breaks. A List payload is
        // stringified and, for KDS types, has its dash rows resized. Anything else, such as a Map
        // holding orderId, is read from the database.
        val textLines = when {
            testPrintPayload != null -> testPrintPayload.lines
            selfReceptionSnapshot != null -> selfReceptionSnapshot.lines(paperChars)
            handoverPayload != null && handoverSnapshotDocument -> renderHandoverDocument(handoverPayload, paperChars)
            request.payload is String -> when {
                KdsOrderPrintPayload.isPayload(request.payload) -> {
                    // Frozen KDS text is accepted only for KITCHEN requests; any other type fails
                    // require with an IllegalArgumentException naming the request.
                    require(request.documentType == PrinterDocumentType.KITCHEN) {
                        "KDS订单票据单据类型无效 request=$request"
                    }
                    KdsOrderPrintPayload.lines(request.payload, paperChars)
                }
                OrderPrintPayload.isOrderPayload(request.payload) -> renderOrderDocument(request, paperChars, kitchenBinding)
                else -> request.payload.lines()
            }
            request.payload is List<*> -> normalizeKdsPayloadLines(
                request.documentType,
                request.payload.map { it.toString() },
                paperChars
            )
            else -> renderOrderDocument(request, paperChars, kitchenBinding)
        }
        // An empty result means nothing is printed, not even a title. A stall-filtered kitchen
        // document with no matching goods arrives here as an empty list.
        if (textLines.isEmpty()) return ByteArray(0)

        // Shop-titled documents use the shop name, falling back to the literal Order System when
        // the name is missing or blank. Every other document uses the localized title for its
        // type.
        val titleText = when {
            testPrintPayload != null -> testPrintPayload.title
            selfReceptionSnapshot != null -> selfReceptionSnapshot.shopName
            handoverSnapshotDocument -> handoverPayload?.shopName.orEmpty().ifBlank { "Order System" }
            shopIdentityDocument -> ShopInfoManager.loadShopInfo()?.name?.ifBlank { "Order System" } ?: "Order System"
            else -> PrintLocalizedText.resolve(request.documentType.titleResId())
        }
        val labelSpec = device.hardware as? PrinterHardwareSpec.Label
        // TSPL output is used only for LABEL_GOODS on label hardware. A label document sent to a
        // receipt printer, or any other type on a label printer, continues to the ESC/POS path.
        // The third argument tells the builder whether this is a test print.
        if (request.documentType == PrinterDocumentType.LABEL_GOODS && labelSpec != null) {
            return TsplLabelCommandBuilder(labelSpec).build(
                titleText,
                textLines,
                testPrintPayload != null
            )
        }

        val receiptSpec = device.hardware as? PrinterHardwareSpec.Receipt
        // A logo is loaded only for shop-titled and member documents, and only on receipt
        // hardware, because the rasterizer needs the receipt paper width.
        val logoImage = if ((shopIdentityDocument || request.documentType == PrinterDocumentType.MEMBER_ACTION) &&
            receiptSpec != null
        ) {
            loadPayeeBillLogo(receiptSpec.paperWidth)
        } else {
            null
        }
        // Label or unrecognised hardware gets false here, so the builders below receive no cut
        // request.
        val supportsCut = receiptSpec?.supportsCut == true
        // 交班、测试和叫号单含 GBK 无法编码的字符时，整张转成光栅位图打印。
        val gbk = Charset.forName("GBK")
        // Only handover, test and undecodable dining-queue documents may switch to a bitmap. The
        // title is checked first and short-circuits the line scan. Each check uses a fresh encoder
        // because a CharsetEncoder carries state between calls. If everything encodes, the text
        // path below is used.
        if (handoverSnapshotDocument || testPrintPayload != null || request.documentType == PrinterDocumentType.DINING_QUEUE) {
            val gbkCanEncodeTitle = gbk.newEncoder().canEncode(titleText)
            val gbkCanEncodeAllLines = gbkCanEncodeTitle && textLines.all { line ->
                gbk.newEncoder().canEncode(line)
            }
            if (!gbkCanEncodeAllLines) {
                // The rasterized ticket keeps the same title, lines, logo and cut choice as the
                // text path would have used.
                return ReceiptTextRasterizer.build(
                    titleText,
                    textLines,
                    paperChars,
                    logoImage,
                    supportsCut,
                    handoverSnapshotDocument,
                    handoverSnapshotDocument
                )
            }
        }

        // 自助收款的预结账单附带付款码图片。
        val selfReceptionPaymentCode = if (request.documentType != PrinterDocumentType.PRE_CHECK) {
            null
        } else {
            // A code is rendered when the payload is the self-reception marker string or a
            // snapshot was decoded. In both cases sourceId must be present, or requireNotNull
            // throws.
            when {
                request.payload == "__self_reception_payment__" -> {
                    SelfReceptionPaymentCode.render(requireNotNull(request.sourceId))
                }
                selfReceptionSnapshot != null -> {
                    SelfReceptionPaymentCode.render(requireNotNull(request.sourceId))
                }
                else -> null
            }
        }
        // Shop-titled documents skip the dashed line after the title, since their bodies open with
        // their own centered title and separator. Only handover documents get the frame of equals
        // signs.
        return EscPosCommandBuilder(paperChars).build(
            titleText,
            textLines,
            logoImage,
            supportsCut,
            !shopIdentityDocument,
            handoverSnapshotDocument,
            selfReceptionPaymentCode
        )
    }

    /** Logo 读取失败不影响出纸，只记录错误并按无 Logo 继续。 */
    private fun loadPayeeBillLogo(paperWidth: ReceiptPaperWidth): EscPosRasterImage? =
        runCatching {
            // Everything from reading the shop id to rasterizing runs inside runCatching, so any
            // exception there is logged and treated as having no logo. A missing payee-bill config
            // or a null stored logo also yields null, without logging.
            val shopId = ShopDataScope.requireCurrentShopId()
            ShopRuntimeConfigManager.payeeBill()
                ?.let { config -> ShopPayeeBillLogoStore.read(shopId, config.logo) }
                ?.let { source -> ReceiptLogoRasterizer.load(source, paperWidth) }
        }.getOrElse { error ->
            CoreLogger.w("EscPosPrintRenderer", "读取票据 Logo 失败 error=${error.message.orEmpty()}")
            null
        }

    /**
     * Builds the shift report as fixed sections in this order: shift information, payment totals,
     * local cash handover, cashier summary, receipt and refund details, non-cashier summary, then
     * print time and signature lines. Every count is floored at zero, so a negative count prints
     * 0; only the cash difference is signed.
     */
    private fun renderHandoverDocument(
        payload: HandoverPrintPayload,
        paperChars: Int
    ): List<String> = buildList {
        add(center(text(R.string.print_shift_report), paperChars))
        add("=".repeat(paperChars))
        add("[${text(R.string.print_shift_information)}]")
        add(PrintLocalizedText.resolve(R.string.print_handover_person_format, payload.handoverPerson))
        add(PrintLocalizedText.resolve(R.string.print_shift_start_format, payload.shiftStartTime))
        add(PrintLocalizedText.resolve(R.string.print_shift_end_format, payload.shiftEndTime))
        add(PrintLocalizedText.resolve(
            R.string.print_member_balance_included_format,
            text(if (payload.includeMemberBalance) R.string.print_yes else R.string.print_no)
        ))
        add(PrintLocalizedText.resolve(R.string.print_open_orders_count_format, payload.openOrderCount.coerceAtLeast(0)))
        add(separator(paperChars))
        add("[${text(R.string.print_shift_payment_total)}]")
        add(PrintLocalizedText.resolve(R.string.print_shift_takings_format, money(payload.totalPayment)))
        add(PrintLocalizedText.resolve(R.string.print_cashier_takings_format, money(payload.cashierPayment)))
        add(PrintLocalizedText.resolve(R.string.print_other_takings_format, money(payload.otherPayment)))
        add(separator(paperChars))
        add("[${text(R.string.print_local_cash_handover)}]")
        add(PrintLocalizedText.resolve(R.string.print_opening_cash_format, money(payload.openingCash)))
        add(PrintLocalizedText.resolve(R.string.print_cash_takings_format, money(payload.cashPayment)))
        add(PrintLocalizedText.resolve(R.string.print_cash_handover_format, money(payload.expectedHandoverCash)))
        add(PrintLocalizedText.resolve(R.string.print_actual_cash_handover_format, money(payload.actualHandoverCash)))
        // Example: a rounded difference of 12.50 prints as +12.50. Zero and negative values get no
        // added prefix.
        add(PrintLocalizedText.resolve(R.string.print_cash_difference_format, signedMoney(payload.cashDifference)))
        add(separator(paperChars))
        add("[${text(R.string.print_cashier_collection_summary)}]")
        add(PrintLocalizedText.resolve(R.string.print_business_receipt_amount_format, money(payload.businessReceiptAmount)))
        add(PrintLocalizedText.resolve(R.string.print_business_receipt_count_format, payload.businessReceiptCount.coerceAtLeast(0)))
        add(PrintLocalizedText.resolve(R.string.print_member_recharge_amount_format, money(payload.memberRechargeAmount)))
        add(PrintLocalizedText.resolve(R.string.print_member_recharge_count_format, payload.memberRechargeCount.coerceAtLeast(0)))
        add(separator(paperChars))
        add("[${text(R.string.print_cashier_receipt_refund_details)}]")
        add(PrintLocalizedText.resolve(R.string.print_receipt_amount_format, money(payload.receiptAmount)))
        add(PrintLocalizedText.resolve(R.string.print_receipt_count_format, payload.receiptCount.coerceAtLeast(0)))
        add(PrintLocalizedText.resolve(R.string.print_refund_amount_format, money(payload.refundAmount)))
        add(PrintLocalizedText.resolve(R.string.print_refund_count_format, payload.refundCount.coerceAtLeast(0)))
        add(PrintLocalizedText.resolve(R.string.print_received_format, money(payload.netReceivedAmount)))
        add(separator(paperChars))
        add("[${text(R.string.print_non_cashier_collection_summary)}]")
        add(PrintLocalizedText.resolve(R.string.print_scan_collection_amount_format, money(payload.scanAmount)))
        add(PrintLocalizedText.resolve(R.string.print_scan_collection_count_format, payload.scanCount.coerceAtLeast(0)))
        add(PrintLocalizedText.resolve(R.string.print_kiosk_collection_amount_format, money(payload.kioskAmount)))
        add(PrintLocalizedText.resolve(R.string.print_kiosk_collection_count_format, payload.kioskCount.coerceAtLeast(0)))
        add(separator(paperChars))
        add(PrintLocalizedText.resolve(R.string.print_handover_print_time_format, payload.printTime))
        add(text(R.string.print_handover_person_signature))
        // The manager signature label is followed by a fixed underline for a handwritten
        // signature.
        add("${text(R.string.print_manager_signature)}__________________")
        add("=".repeat(paperChars))
    }

    /**
     * 按 32 和 48 字符两种纸宽冻结厨房单文本，供 KDS 重发使用。
     */
    @Throws(JSONException::class)
    fun freezeKdsOrderPayload(
        order: OrderInfoEntity,
        items: List<OrderGoodsItemEntity>,
        packages: List<OrderPackageItemEntity>,
        deskName: String
    ): String {
        // The shop name is resolved once and shared by both widths. The encoded payload holds the
        // 32- and 48-character texts, so render can later hand it to KdsOrderPrintPayload.lines
        // with the device width instead of reading the order again.
        val shopName = ShopInfoManager.loadShopInfo()?.name?.ifBlank { "Order System" } ?: "Order System"
        return KdsOrderPrintPayload.encode(
            freezeKdsOrderPayloadLines(
                shopName = shopName,
                order = order,
                items = items,
                packages = packages,
                deskName = deskName,
                paperChars = 32
            ),
            freezeKdsOrderPayloadLines(
                shopName = shopName,
                order = order,
                items = items,
                packages = packages,
                deskName = deskName,
                paperChars = 48
            )
        )
    }

    /**
     * Renders as KITCHEN with no stall filter. The stall-based empty return in
     * renderKitchenDocument therefore never applies here, and every goods line with a positive
     * count is frozen.
     */
    private fun freezeKdsOrderPayloadLines(
        shopName: String,
        order: OrderInfoEntity,
        items: List<OrderGoodsItemEntity>,
        packages: List<OrderPackageItemEntity>,
        deskName: String,
        paperChars: Int
    ): List<String> = renderKitchenDocument(
        shopName = shopName,
        order = order,
        items = items,
        packageItems = packages,
        deskName = deskName,
        paperChars = paperChars,
        documentType = PrinterDocumentType.KITCHEN
    )

    /** 在事务内冻结自助收款小票两种纸宽的文本快照。 */
    internal fun captureSelfReceptionReceipt(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        request: PrintRequest
    ): String {
        // Only the self-reception pre-check marker request may be captured; anything else fails
        // require with an IllegalArgumentException.
        require(
            request.documentType == PrinterDocumentType.PRE_CHECK &&
                request.payload == "__self_reception_payment__"
        )
        // The binding is verified before the transaction, again on entry, and again after both
        // widths are read but before encoding.
        ShopDataScope.requirePublishedBinding(token)
        return database.runInTransaction<String> {
            ShopDataScope.requirePublishedBinding(token)
            // Both widths are read in the same transaction, so the 32- and 48-character texts
            // describe the same order state. The shop name comes from this transaction's DAO
            // rather than ShopInfoManager, with the same Order System fallback.
            val snapshot = SelfReceptionReceiptSnapshot(
                token.shopId,
                requireNotNull(request.sourceId),
                database.shopInfoDao().getById(token.shopId)?.name?.ifBlank { "Order System" }
                    ?: "Order System",
                readOrderDocument(database, token.shopId, request, 32, null),
                readOrderDocument(database, token.shopId, request, 48, null)
            )
            ShopDataScope.requirePublishedBinding(token)
            SelfReceptionPrintPayload.encode(snapshot)
        }
    }

    private fun renderOrderDocument(
        request: PrintRequest,
        paperChars: Int,
        kitchenBinding: PrinterSceneBinding?
    ): List<String> {
        // 在同一事务内读取订单，读取前后都校验当前账套绑定未变。
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        return database.runInTransaction<List<String>> {
            ShopDataScope.requirePublishedBinding(token)
            readOrderDocument(database, token.shopId, request, paperChars, kitchenBinding).also {
                ShopDataScope.requirePublishedBinding(token)
            }
        }
    }

    @Throws(JSONException::class)
    private fun readOrderDocument(
        database: CoreRoomDatabase,
        shopId: Long,
        request: PrintRequest,
        paperChars: Int,
        kitchenBinding: PrinterSceneBinding?
    ): List<String> {
        val documentType = request.documentType
        // The order id comes from sourceId first, otherwise from an orderId entry in a Map payload
        // parsed as a Long. An absent, unparsable, zero or negative id throws
        // IllegalStateException with a localized message.
        val orderId = request.sourceId ?: (request.payload as? Map<*, *>)?.get("orderId")?.toString()?.toLongOrNull()
        val messageResId = R.string.print_order_number_missing_cannot_print
        if (orderId == null || orderId <= 0L) throw IllegalStateException(PrintLocalizedText.resolve(messageResId))
        // The lookup is scoped to shopId, so an id belonging to another shop is reported as not
        // found.
        val orderEntity = database.orderInfoDao().getByIdForShop(orderId, shopId)
            ?: throw IllegalStateException(PrintLocalizedText.resolve(R.string.print_order_not_found_format, orderId))
        // 自助后付收款单冻结的已确认支付行。
        val selfPaidPaymentLines = SelfPaidBillPrintPayload.decode(request, shopId)
        // The completed refund audit is loaded only for meal-return documents. When present, it
        // restricts payment records and overrides the paid and change amounts.
        val completedRefundSnapshot = if (documentType.isMealReturnDocument()) {
            OrderRefundAuditStore.loadCompletedForPrint(shopId, orderId)
        } else {
            null
        }
        val refundPrintFacts = completedRefundSnapshot?.let { RefundPrintFacts.from(it) }
        // 指定 detailId 时只打印该批次的商品。
        val detailId = OrderPrintPayload.detailId(request.payload)
        // detailId narrows only goods and packages. Payments, additional fees and taxes below
        // still cover the whole order.
        val items = database.orderGoodsItemDao().getByOrderId(orderId, shopId)
            .filter { detailId == null || it.detailId == detailId }
        val packages = database.orderPackageItemDao().getByOrderId(orderId, shopId)
            .filter { detailId == null || it.detailId == detailId }
        // The unfiltered list is kept for the cancel-history check below, even when refund facts
        // narrow the printed payments.
        val allPayments = database.orderPaymentDao().getByOrderId(orderId, shopId)
        // 退款票据只保留已完成退款快照记录的支付流水。
        val payments = refundPrintFacts?.let { facts ->
            allPayments.filter { payment -> payment.id in facts.paymentIds }
        } ?: allPayments
        // Records with a null status are kept; only an explicit false is dropped.
        val additionalRecords = database.orderAdditionalRecordDao().getByOrderId(orderId, shopId)
            .filter { it.status != false }
        val taxRecords = database.orderTaxRecordDao().getByOrderId(orderId, shopId)
            .filter { it.isEffectiveForOrder(orderId, shopId) }
        // This shop name becomes the kitchen ticket header.
        val titleText = database.shopInfoDao().getById(shopId)?.name?.ifBlank { "Order System" } ?: "Order System"
        // Only the first payee-bill row is used. With none, cashier documents print no company
        // header and use the default title.
        val payeeBill = database.shopPayeeBillDao().getAll(shopId).firstOrNull()
        val deskRecord = orderEntity.deskRecordId?.let { database.deskRecordDao().getById(it, shopId) }
        // The desk name is empty when the order has no desk record or the desk cannot be found;
        // layouts then fall back to takeNo or --.
        val deskName = deskRecord?.deskId?.let { database.deskInfoDao().getById(it)?.name }.orEmpty()
        // 只有客人单、退单、收款单和预结账需要批次审批状态。
        val batches = if (documentType.usesCustomerSummaryLayout() || documentType.isMealReturnDocument() ||
            documentType == PrinterDocumentType.BILL || documentType == PrinterDocumentType.PRE_CHECK
        ) {
            database.orderInfoDetailDao().getByOrderId(orderId, shopId)
        } else emptyList()
        // For kitchen and other types, batches is empty and approvalStatusesByDetailId receives an
        // empty list. The effectiveness filter below then decides from that result and the
        // unsettled flag alone.
        val batchDecisions = OrderBatchFinancialPolicy.approvalStatusesByDetailId(batches)
        // The status is trimmed and uppercased with Locale.ROOT so the set and equality checks
        // below ignore case and stray spaces.
        val orderStatus = orderEntity.orderStatus?.trim()?.uppercase(Locale.ROOT)
        val orderUnsettled = orderStatus in OrderLifecycleStatus.unsettledStorageValues
        // goodsIds and packageIds hold the entities themselves, filtered to the batches
        // OrderBatchFinancialPolicy treats as financially effective for this order state.
        val goodsIds = items.filter { item ->
            OrderBatchFinancialPolicy.isDetailFinanciallyEffective(item.detailId, batchDecisions, orderUnsettled)
        }
        val packageIds = packages.filter { item ->
            OrderBatchFinancialPolicy.isDetailFinanciallyEffective(item.detailId, batchDecisions, orderUnsettled)
        }
        // A pre-check of an unsettled order is priced from the current items rather than the
        // stored settlement.
        val useCurrentPreCheckSnapshot = documentType == PrinterDocumentType.PRE_CHECK && orderUnsettled
        // A historical cancel snapshot needs all three: a CANCEL request, a stored CANCEL status,
        // and no payment history mapped by OrderPaymentHistoryMapper.
        val useHistoricalCancelSnapshot = documentType == PrinterDocumentType.CANCEL &&
            orderStatus == OrderLifecycleStatus.CANCEL.storageValue &&
            OrderPaymentHistoryMapper.map(allPayments, orderId, shopId).isEmpty()
        // A correction is computed only for whole-order prints; a single-batch print uses the
        // stored prices.
        val correction = if (detailId == null && (useCurrentPreCheckSnapshot || useHistoricalCancelSnapshot)) {
            // 整单预结账或无支付记录的取消单按排除商品修正价格。
            OrderUtil.resolveExcludedItemPricingCorrection(
                orderEntity,
                items,
                packages,
                batches,
                deskRecord?.dinerNumber,
                orderEntity.recordedSettlementDiscount(),
                additionalRecords,
                useCurrentPreCheckSnapshot
            )
        } else {
            null
        }
        // 退款票据使用快照中的实收和找零。
        val printableOrder = when {
            // Refund facts take precedence over the correction. When both exist, the order keeps
            // its stored pricing with the snapshot's paid and change amounts, while the
            // correction's fee and tax rows are still used in the cashier layout.
            refundPrintFacts != null -> orderEntity.copy(
                payAmount = refundPrintFacts.paidAmount,
                changeAmount = refundPrintFacts.changeAmount
            )
            correction != null -> correction.applyCorrectedPricing(orderEntity)
            else -> orderEntity
        }
        val customerLayout = documentType.usesCustomerSummaryLayout()
        // Customer-layout documents return here, so stall filtering, payment rows and fee rows
        // never apply to them.
        if (customerLayout) {
            return renderCustomerDocument(
                order = printableOrder,
                items = goodsIds,
                packageItems = packageIds,
                deskName = deskName,
                dinerNumber = deskRecord?.dinerNumber ?: 0,
                cashierName = PosStaffSession.loadCurrentStaffNameForPrint().orEmpty(),
                paperChars = paperChars,
                documentType = documentType
            )
        }
        // Stall ids are taken only when the binding prints SELECTED items; a null result means no
        // kitchen filtering at all.
        val selectedStallIds = kitchenBinding?.takeIf { it.printItemsMode == PrinterKitchenPrintItemsMode.SELECTED }
            ?.selectedStallIds
        return when (documentType) {
            PrinterDocumentType.KITCHEN, PrinterDocumentType.KITCHEN_CANCEL, PrinterDocumentType.KITCHEN_DINNER_CANCEL -> {
                // 只打印绑定档口的商品；套餐含任一绑定档口的子商品时保留。
                val kitchenItems = goodsIds.filter { item -> selectedStallIds == null || item.stallId in selectedStallIds }
                // A package is kept when any of its parsed sub-goods belongs to a selected stall.
                // renderKitchenDocument then prints only those matching sub-goods.
                val kitchenPackages = packageIds.filter { item ->
                    selectedStallIds == null || OrderPackageGoodsSnapshotParser.parse(item.items)
                        .any { it.stallId in selectedStallIds }
                }
                // Kitchen tickets are headed by the shop name read in this transaction, not by the
                // document title.
                renderKitchenDocument(
                    shopName = titleText,
                    order = printableOrder,
                    items = kitchenItems,
                    packageItems = kitchenPackages,
                    deskName = deskName,
                    paperChars = paperChars,
                    documentType = documentType,
                    selectedStalls = selectedStallIds
                )
            }
            else -> renderCashierDocument(
                order = printableOrder,
                items = goodsIds,
                packageItems = packageIds,
                paymentRecords = payments,
                cancellationReason = documentType.resolveCancellationReason(
                    printableOrder.reason,
                    if (refundPrintFacts == null) {
                        // Refund-record remarks are offered as reasons only when there is no
                        // refund snapshot; with a snapshot, the reason comes from the order alone.
                        payments
                            .filter { it.isRefundPrintRecord() }
                            .mapNotNull { it.remark }
                    } else {
                        emptyList()
                    }
                ),
                additionalFeeRows = correction?.additionalFeeDetails?.values?.toList()
                    ?: additionalRecords.toPrintAdditionalFeeRows(),
                taxFeeRows = correction?.taxFeeDetails?.values?.toList()
                    ?: taxRecords.toPrintTaxFeeRows(),
                deskName = deskName,
                dinerNumber = deskRecord?.dinerNumber ?: 0,
                cashierName = PosStaffSession.loadCurrentStaffNameForPrint().orEmpty(),
                paperChars = paperChars,
                documentType = documentType,
                payeeBill = payeeBill,
                confirmedPayments = selfPaidPaymentLines
            )
        }
    }

    /**
     * Guest-check layout: title, pickup or table details, cashier, order number, time and reason,
     * then a four-column goods table and one total row. Goods print only when operationCount is
     * above zero, and packages only when the quantity is positive. The total row shows the number
     * of printed units and the sum of line amounts, with packages at price times quantity; no fees
     * or discounts are applied.
     */
    private fun renderCustomerDocument(
        order: OrderInfoEntity,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        deskName: String,
        dinerNumber: Int,
        cashierName: String,
        paperChars: Int,
        documentType: PrinterDocumentType = PrinterDocumentType.CUSTOMER
    ): List<String> = buildList {
        val orderType = OrderType.fromValue(order.orderType)
        add(center(text(documentType.titleResId()), paperChars))
        // Any type other than DINE_IN, including an unrecognised one, shows a centered pickup
        // number, with -- when takeNo is blank.
        if (orderType != OrderType.DINE_IN) add(center(PrintLocalizedText.resolve(R.string.print_pickup_no_format, order.takeNo.orEmpty().ifBlank { "--" }), paperChars))
        add(separator(paperChars))
        if (cashierName.isNotBlank()) add(PrintLocalizedText.resolve(R.string.print_cashier_format, cashierName))
        // The order number falls back to the numeric id when orderSn is blank.
        add(PrintLocalizedText.resolve(R.string.print_order_no_format, order.orderSn.orEmpty().ifBlank { order.id?.toString().orEmpty() }))
        if (orderType == OrderType.DINE_IN) {
            // The table falls back to takeNo, then to --. A negative diner count prints as 0.
            add(PrintLocalizedText.resolve(R.string.print_table_format_2, deskName.ifBlank { order.takeNo.orEmpty().ifBlank { "--" } }))
            add(PrintLocalizedText.resolve(R.string.print_persons_format, dinerNumber.coerceAtLeast(0)))
        }
        add(
            PrintLocalizedText.resolve(
                R.string.print_time_format,
                CoreTimeManager.storageDateTimeToShop(order.createTime).orEmpty().ifBlank { "--" }
            )
        )
        documentType.resolveCancellationReason(order.reason)?.let { add(PrintLocalizedText.resolve(R.string.print_reason_format, it)) }
        add(separator(paperChars))
        add(row4(text(R.string.print_dish), text(R.string.print_qty), text(R.string.print_price), text(R.string.core_common_amount), paperChars))
        val itemRows = items.mapNotNull { item ->
            item.operationCount.takeIf { it > 0 }?.let { item to it }
        }
        val packageRows = packageItems.mapNotNull { item ->
            (item.quantity ?: 0).coerceAtLeast(0).takeIf { it > 0 }?.let { item to it }
        }
        itemRows.forEach { (item, quantity) ->
            addAll(goodsPrintRows(item, quantity, paperChars))
            // 规格、口味和加料缩进列在菜品下方。
            listOf(
                item.specName?.takeIf { it.isNotBlank() }?.let {
                    PrintLocalizedText.resolve(R.string.print_variant_format, it)
                },
                OrderItemOptionDisplayFormatter.practiceText(item.practiceItems),
                OrderItemOptionDisplayFormatter.ingredientText(item.ingredientItems)
            ).map { it.orEmpty().trim() }
                .filter(String::isNotBlank)
                .forEach { add("  $it") }
            item.remark?.trim()?.takeIf { it.isNotBlank() }?.let { add("  ${PrintLocalizedText.resolve(R.string.print_note_format, it)}") }
        }
        packageRows.forEach { (item, quantity) ->
            addAll(row4Lines(
                item.name.orEmpty(),
                quantity.toString(),
                money(item.price ?: BigDecimal.ZERO),
                money((item.price ?: BigDecimal.ZERO).multiply(BigDecimal.valueOf(quantity.toLong()))),
                paperChars
            ))
            addAll(packageGoodsPrintRows(item, paperChars))
            item.remark?.trim()?.takeIf { it.isNotBlank() }?.let { add("  ${PrintLocalizedText.resolve(R.string.print_note_format, it)}") }
        }
        val itemCount = itemRows.sumOf { it.second } + packageRows.sumOf { it.second }
        // Example: goods lines of 18.00 and 6.50 from lineAmount, plus one package at 12.00 x 2,
        // give 18.00 + 6.50 + 24.00 = 48.50.
        val amount = itemRows.fold(BigDecimal.valueOf(0)) { total, (item, quantity) ->
            total.add(OrderGoodsAmountCalculator.lineAmount(item, quantity))
        }.add(packageRows.fold(BigDecimal.valueOf(0)) { total, (item, quantity) ->
            total.add((item.price ?: BigDecimal.ZERO).multiply(BigDecimal.valueOf(quantity.toLong())))
        })
        add(separator(paperChars))
        add(row4(text(R.string.core_common_total), itemCount.toString(), "", money(amount), paperChars))
        order.remark?.trim()?.takeIf(String::isNotEmpty)?.let {
            add(separator(paperChars))
            add(PrintLocalizedText.resolve(R.string.print_note_format, it))
        }
        add("")
        add(center(text(R.string.print_welcome_next_time), paperChars))
    }

    /**
     * Layout for receipts, pre-checks, refunds and cancellations. Meal-return documents share the
     * header and goods table but end in renderMealReturnSummary. The others get subtotal,
     * discounts, fees, amount due, paid, payment rows and change. A non-empty confirmedPayments
     * list replaces payment records as the payment rows and forces change to zero.
     */
    private fun renderCashierDocument(
        order: OrderInfoEntity,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        paymentRecords: List<OrderPaymentEntity>,
        cancellationReason: String?,
        additionalFeeRows: List<Pair<String, BigDecimal>>,
        taxFeeRows: List<Pair<String, BigDecimal>>,
        deskName: String,
        dinerNumber: Int,
        cashierName: String,
        paperChars: Int,
        documentType: PrinterDocumentType,
        payeeBill: ShopPayeeBillEntity?,
        confirmedPayments: List<OrderSettlementPaymentLine>? = null
    ): List<String> = buildList {
        val isMealReturn = documentType.isMealReturnDocument()
        // 有已确认支付行时直接使用，否则由支付记录生成。
        val printablePayments = confirmedPayments?.takeIf { it.isNotEmpty() }
            ?.map { it.label to it.amount }
            ?: paymentRecords.toPrintPaymentRows(documentType)
        // Validation applies only to self-paid bills, whose confirmedPayments list is non-null.
        // Example: an empty payment list with actualAmount 0 and payAmount 0.00 passes, because
        // the rounded payable is zero. The same case with payAmount 15.00, or with no payAmount or
        // settleAmount at all, throws.
        if (confirmedPayments != null && printablePayments.isEmpty()) {
            // 没有实收且应收不为零时，已确认支付的小票缺少支付行无法打印。
            if ((order.actualAmount ?: BigDecimal.ZERO) <= BigDecimal.ZERO) {
                val recordedPayableAmount = order.payAmount ?: order.settleAmount
                if (recordedPayableAmount == null || CoreMoneyFormatter.round(recordedPayableAmount).signum() != 0) {
                    throw IllegalStateException(
                        "自助已收款小票缺少支付事实 orderId=${order.id} shopId=${order.deptId}"
                    )
                }
            }
        }
        // 有已确认支付行时找零按零处理。
        val changeAmount = if (!confirmedPayments.isNullOrEmpty()) BigDecimal.ZERO else order.changeAmount

        // The configured bill name is used only for document types that allow it. A blank or
        // absent name falls back to the localized title.
        val receiptTitle = (payeeBill?.billName.orEmpty().trim())
            .takeIf { documentType.usesConfiguredReceiptName() }
            .orEmpty()
            .ifBlank { text(documentType.titleResId()) }
        add(center(receiptTitle, paperChars))
        add(separator(paperChars))
        // BILL documents always center the company block, whatever position is configured.
        payeeBill.toCompanyHeaderLines(paperChars, forceCenteredIdentity = documentType == PrinterDocumentType.BILL)
            .forEach(::add)
        if (cashierName.isNotBlank()) add(PrintLocalizedText.resolve(R.string.print_cashier_format, cashierName))
        val orderType = OrderType.fromValue(order.orderType)
        // 退单始终显示单号和取餐信息，不受 showNumber 配置影响。
        if (isMealReturn || payeeBill?.showNumber != false) {
            add(PrintLocalizedText.resolve(R.string.print_order_no_format, order.orderSn.orEmpty().ifBlank { order.id?.toString().orEmpty() }))
            if (orderType == OrderType.DINE_IN) {
                add(PrintLocalizedText.resolve(R.string.print_table_format_2, deskName.ifBlank { order.takeNo.orEmpty().ifBlank { "--" } }))
                add(PrintLocalizedText.resolve(R.string.print_persons_format, dinerNumber.coerceAtLeast(0)))
            } else {
                add(PrintLocalizedText.resolve(R.string.print_pickup_no_format, order.takeNo.orEmpty().ifBlank { "--" }))
            }
        }
        // The dining line appears only for a recognised order type. TAKE_OUT prints the takeaway
        // label, and every other recognised type prints dine-in.
        orderType?.let {
            add(
                PrintLocalizedText.resolve(
                    R.string.print_dining_format,
                    text(if (it == OrderType.TAKE_OUT) R.string.core_common_takeaway else R.string.core_common_dine_in)
                )
            )
        }
        order.remark?.trim()?.takeIf(String::isNotEmpty)?.let {
            add(PrintLocalizedText.resolve(R.string.print_note_format, it))
        }
        add(PrintLocalizedText.resolve(R.string.print_time_format, CoreTimeManager.storageDateTimeToShop(order.createTime).orEmpty().ifBlank { "--" }))
        cancellationReason?.let {
            add(
                PrintLocalizedText.resolve(
                    if (isMealReturn) R.string.print_meal_return_reason_format else R.string.print_reason_format,
                    it
                )
            )
        }
        add(separator(paperChars))
        add(
            row4(
                if (isMealReturn) text(R.string.print_meal_return_dish) else text(R.string.print_dish),
                if (isMealReturn) text(R.string.print_meal_return_qty) else text(R.string.print_qty),
                if (isMealReturn) text(R.string.print_meal_return_unit_price) else text(R.string.print_price),
                if (isMealReturn) text(R.string.print_meal_return_total_price) else text(R.string.core_common_amount),
                paperChars
            )
        )
        // Full refunds are detected from the stored lifecycle status: either CANCEL or RETURN.
        val fullyRefunded = OrderLifecycleStatus.fromStorageValue(order.orderStatus) in setOf(
            OrderLifecycleStatus.CANCEL,
            OrderLifecycleStatus.RETURN
        )
        // For a fully refunded meal return, the printed quantity comes from
        // resolveMealReturnPrintQuantity using the operation and refund counts. Otherwise it is
        // operationCount. Rows with a result of zero or less are omitted.
        val goodsRows = items.mapNotNull { item ->
            val quantity = if (isMealReturn && fullyRefunded) {
                resolveMealReturnPrintQuantity(item.operationCount, item.refundOperationCount)
            } else {
                item.operationCount
            }
            quantity.takeIf { it > 0 }?.let { item to it }
        }
        val packageRows = packageItems.mapNotNull { item ->
            val quantity = if (isMealReturn && fullyRefunded) {
                resolveMealReturnPrintQuantity(item.quantity, item.refundCount)
            } else {
                (item.quantity ?: 0).coerceAtLeast(0)
            }
            quantity.takeIf { it > 0 }?.let { item to it }
        }
        // Meal-return rows may add an original-price line; other documents print the plain
        // four-column row.
        goodsRows.forEach { (item, quantity) ->
            addAll(
                if (isMealReturn) {
                    mealReturnGoodsPrintRows(item, quantity, paperChars)
                } else {
                    goodsPrintRows(item, quantity, paperChars)
                }
            )
            // 退单额外列出规格、口味和加料。
            if (isMealReturn) {
                listOf(
                    item.specName?.takeIf { it.isNotBlank() }?.let {
                        PrintLocalizedText.resolve(R.string.print_variant_format, it)
                    },
                    OrderItemOptionDisplayFormatter.practiceText(item.practiceItems),
                    OrderItemOptionDisplayFormatter.ingredientText(item.ingredientItems)
                ).map { it.orEmpty().trim() }
                    .filter(String::isNotBlank)
                    .forEach { add("  $it") }
            }
            item.remark.orEmpty().takeIf(String::isNotBlank)?.let {
                add("  ${PrintLocalizedText.resolve(R.string.print_note_format, it)}")
            }
        }
        packageRows.forEach { (item, quantity) ->
            addAll(
                row4Lines(
                    item.name.orEmpty(),
                    quantity.toString(),
                    money(item.price ?: BigDecimal.ZERO),
                    money((item.price ?: BigDecimal.ZERO).multiply(BigDecimal.valueOf(quantity.toLong()))),
                    paperChars
                )
            )
            item.remark.orEmpty().takeIf(String::isNotBlank)?.let {
                add("  ${PrintLocalizedText.resolve(R.string.print_note_format, it)}")
            }
        }
        // Meal returns finish with their own summary and skip the receipt totals below.
        if (isMealReturn) {
            addAll(renderMealReturnSummary(
                order = order,
                printableGoods = goodsRows,
                printablePackages = packageRows,
                paymentRecords = paymentRecords,
                paymentAmounts = printablePayments.map { it.second },
                additionalFeeRows = additionalFeeRows,
                taxFeeRows = taxFeeRows,
                paperChars = paperChars,
                documentType = documentType
            ))
            return@buildList
        }
        add(separator(paperChars))
        // Packages count at price times quantity in both subtotals, so itemDiscount and the
        // original-price row reflect goods only.
        val originalSubtotal = goodsRows
            .fold(BigDecimal.valueOf(0)) { total, (item, quantity) -> total.add(OrderGoodsAmountCalculator.originalLineAmount(item, quantity)) }
            .add(packageRows.fold(BigDecimal.valueOf(0)) { total, (item, quantity) ->
                total.add((item.price ?: BigDecimal.ZERO).multiply(BigDecimal.valueOf(quantity.toLong())))
            })
        val actualSubtotal = goodsRows
            .fold(BigDecimal.valueOf(0)) { total, (item, quantity) ->
                total.add(OrderGoodsAmountCalculator.lineAmount(item, quantity))
            }
            .add(packageRows.fold(BigDecimal.valueOf(0)) { total, (item, quantity) ->
                total.add((item.price ?: BigDecimal.ZERO).multiply(BigDecimal.valueOf(quantity.toLong())))
            })
        val itemDiscount = goodsRows.fold(BigDecimal.valueOf(0)) { total, (item, quantity) ->
            total.add(OrderGoodsDiscountCalculator.lineDiscountAmount(item, quantity))
        }
        // A negative order-level discount difference is ignored rather than printed as a
        // surcharge.
        val discountDiff = (order.discountDiffAmount ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
        // The original subtotal and item discount rows appear together, and only when some goods
        // line carries a positive discount.
        if (itemDiscount > BigDecimal.ZERO) {
            add(keyValue(text(R.string.print_original_subtotal), money(originalSubtotal), paperChars))
            add(keyValue(text(R.string.print_item_discount), "-${money(itemDiscount)}", paperChars))
        }
        if (discountDiff > BigDecimal.ZERO) {
            add(keyValue(text(R.string.print_order_discount), "-${money(discountDiff)}", paperChars))
        }
        // Example: an actual subtotal of 100.00 with an order discount of 8.00 gives 92.00. A
        // discount larger than the subtotal floors at 0.00.
        val goodsIncome = CoreMoneyFormatter.round(actualSubtotal.subtract(discountDiff).coerceAtLeast(BigDecimal.ZERO))
        add(keyValue(text(R.string.print_subtotal), money(goodsIncome), paperChars))
        val displayServiceFee = (order.serviceFee ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
        // 命名费用行合计为正时优先，否则退回订单上的费用字段。
        val displayAdditionalFee = additionalFeeRows
            .fold(BigDecimal.ZERO) { total, row -> total.add(row.second) }
            .takeIf { it > BigDecimal.ZERO } ?: (order.additionalFee ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
        val displayTaxFee = taxFeeRows
            .fold(BigDecimal.ZERO) { total, row -> total.add(row.second) }
            .takeIf { it > BigDecimal.ZERO } ?: (order.taxAmount ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
        // Rounding may be positive or negative. Any non-zero value is shown and added to the
        // computed amount due.
        val eraseAmount = order.eraseAmount ?: BigDecimal.ZERO
        val hasAdjustment = displayServiceFee > BigDecimal.ZERO ||
            displayAdditionalFee > BigDecimal.ZERO ||
            displayTaxFee > BigDecimal.ZERO ||
            eraseAmount.signum() != 0
        // The adjustment block gets its own separator only when at least one fee, tax or rounding
        // row follows.
        if (hasAdjustment) add(separator(paperChars))
        if (displayServiceFee > BigDecimal.ZERO) {
            add(keyValue(text(R.string.core_common_service_charge), money(displayServiceFee), paperChars))
        }
        // Named rows, when present, are listed individually. The generic label appears only when
        // there are none and the order field is positive.
        if (additionalFeeRows.isNotEmpty()) {
            additionalFeeRows.forEach { (name, amount) -> add(keyValue(name, money(amount), paperChars)) }
        } else if (displayAdditionalFee > BigDecimal.ZERO) {
            add(keyValue(text(R.string.core_ui_extra_fee), money(displayAdditionalFee), paperChars))
        }
        if (taxFeeRows.isNotEmpty()) {
            taxFeeRows.forEach { (name, amount) -> add(keyValue(name, money(amount), paperChars)) }
        } else if (displayTaxFee > BigDecimal.ZERO) {
            add(keyValue(text(R.string.core_common_tax), money(displayTaxFee), paperChars))
        }
        if (eraseAmount.signum() != 0) {
            add(keyValue(text(R.string.print_rounding), money(eraseAmount), paperChars))
        }
        // Example: subtotal 92.00 + service 5.00 + additional 0 + tax 4.60 + rounding -0.60 =
        // 101.00, floored at zero and rounded.
        val resolvedAmountDue = CoreMoneyFormatter.round(
            goodsIncome.add(displayServiceFee)
                .add(displayAdditionalFee)
                .add(displayTaxFee)
                .add(eraseAmount)
                .coerceAtLeast(BigDecimal.ZERO)
        )
        // 订单记录了应付或结算金额时以其为准。
        val amountDue = order.payAmount ?: order.settleAmount ?: resolvedAmountDue
        // A null result omits the Paid row. Change is passed so the printed amount can account for
        // it.
        val paidAmount = documentType.resolvePrintedPaidAmount(
            order.actualAmount,
            printablePayments.map { it.second },
            changeAmount ?: BigDecimal.ZERO
        )
        add(separator(paperChars))
        add(keyValue(text(R.string.print_amount_due), money(amountDue), paperChars))
        paidAmount?.let { add(keyValue(text(R.string.print_paid), money(it), paperChars)) }
        // Payment rows with a zero amount are skipped, and a blank method name prints as the
        // generic payment label.
        printablePayments.filter { it.second.signum() != 0 }.forEach { (method, amount) ->
            add(keyValue("  ${method.ifBlank { text(R.string.print_receipt_payment) }}", money(amount), paperChars))
        }
        // Whether a change row appears, and its value, is decided by PrinterChangeAmountPolicy for
        // this document type.
        PrinterChangeAmountPolicy.resolve(documentType, changeAmount)?.let { add(keyValue(text(R.string.print_change), money(it), paperChars)) }
        add(separator(paperChars))
        add(center(text(R.string.print_welcome_next_time), paperChars))
    }

    /**
     * 退单的金额汇总：小计、优惠、费用、应退、已付和找零。
     */
    private fun renderMealReturnSummary(
        order: OrderInfoEntity,
        printableGoods: List<Pair<OrderGoodsItemEntity, Int>>,
        printablePackages: List<Pair<OrderPackageItemEntity, Int>>,
        paymentRecords: List<OrderPaymentEntity>,
        paymentAmounts: List<BigDecimal>,
        additionalFeeRows: List<Pair<String, BigDecimal>>,
        taxFeeRows: List<Pair<String, BigDecimal>>,
        paperChars: Int,
        documentType: PrinterDocumentType
    ): List<String> = buildList {
        // The subtotal uses discounted line amounts for goods and price times quantity for
        // packages, counting only the rows that print.
        val subtotal = printableGoods.fold(BigDecimal.valueOf(0)) { total, (item, quantity) ->
            total.add(OrderGoodsAmountCalculator.lineAmount(item, quantity))
        }.add(printablePackages.fold(BigDecimal.valueOf(0)) { total, (item, quantity) ->
            total.add((item.price ?: BigDecimal.ZERO).multiply(BigDecimal.valueOf(quantity.toLong())))
        })
        val discountDiff = (order.discountDiffAmount ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
        // 订单记录了非负的商品收入时直接使用，否则按商品小计减折扣差额计算。
        val goodsIncome = order.goodsIncome?.takeIf { it >= BigDecimal.ZERO }
            ?: CoreMoneyFormatter.round(subtotal.subtract(discountDiff).coerceAtLeast(BigDecimal.ZERO))
        // The quantity column of the subtotal row is the total number of printed units across
        // goods and packages.
        val printedQuantity = printableGoods.sumOf { it.second } + printablePackages.sumOf { it.second }
        add(separator(paperChars))
        add(row4(text(R.string.print_meal_return_subtotal), printedQuantity.toString(), "", money(goodsIncome), paperChars))
        add(separator(paperChars))
        // A null or negative coupon amount prints nothing.
        val couponAmount = (order.couponAmount ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
        val settledTotal = order.totalAmount ?: BigDecimal.ZERO
        val settledDiscount = order.discountAmount ?: BigDecimal.ZERO
        // Example: totalAmount 120.00 and discountAmount 110.00 give 10.00; adding an order
        // discount difference of 5.00 prints a discount of -15.00. A negative sum floors at zero
        // and is hidden.
        val renderedSettlementDiscount = settledTotal.subtract(settledDiscount)
        val renderedDiscountDiff = renderedSettlementDiscount.add(discountDiff)
        val discountAmount = renderedDiscountDiff.coerceAtLeast(BigDecimal.ZERO)
        if (couponAmount > BigDecimal.ZERO) {
            add(keyValue(text(R.string.print_meal_return_coupon), "-${money(couponAmount)}", paperChars)
            )
        }
        if (discountAmount > BigDecimal.ZERO) {
            add(keyValue(text(R.string.print_meal_return_discount), "-${money(discountAmount)}", paperChars)
            )
        }
        // The separator after the coupon and discount rows appears only when at least one of them
        // printed.
        if (couponAmount > BigDecimal.ZERO || discountAmount > BigDecimal.ZERO) add(separator(paperChars))

        val serviceFee = (order.serviceFee ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
        val additionalFee = additionalFeeRows
            .fold(BigDecimal.ZERO) { total, row -> total.add(row.second) }
            .takeIf { it > BigDecimal.ZERO } ?: (order.additionalFee ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
        val taxFee = taxFeeRows
            .fold(BigDecimal.ZERO) { total, row -> total.add(row.second) }
            .takeIf { it > BigDecimal.ZERO } ?: (order.taxAmount ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
        val shouldDrawFeeSeparator = serviceFee > BigDecimal.ZERO ||
            additionalFee > BigDecimal.ZERO ||
            taxFee > BigDecimal.ZERO
        if (serviceFee > BigDecimal.ZERO) {
            add(keyValue(text(R.string.print_meal_return_service_charge), money(serviceFee), paperChars)
            )
        }
        if (additionalFeeRows.isNotEmpty()) {
            additionalFeeRows.forEach { (name, amount) ->
                add(keyValue(name, money(amount), paperChars))
            }
        } else if (additionalFee > BigDecimal.ZERO) {
            add(keyValue(text(R.string.core_ui_extra_fee), money(additionalFee), paperChars)
            )
        }
        if (taxFeeRows.isNotEmpty()) {
            taxFeeRows.forEach { (name, amount) ->
                add(keyValue(name, money(amount), paperChars))
            }
        } else if (taxFee > BigDecimal.ZERO) {
            add(keyValue(text(R.string.core_common_tax), money(taxFee), paperChars))
        }
        if (shouldDrawFeeSeparator) add(separator(paperChars))
        // The recorded payAmount or settleAmount wins. The fallback adds goods income and fees
        // only, without coupon, discount or rounding.
        val amountDue = order.payAmount ?: order.settleAmount ?: CoreMoneyFormatter.round(
            goodsIncome.add(serviceFee).add(additionalFee).add(taxFee).coerceAtLeast(BigDecimal.ZERO)
        )
        // Unlike the receipt layout, a null paid amount becomes zero here, so the paid row always
        // prints.
        val paid = documentType.resolvePrintedPaidAmount(
            order.actualAmount,
            paymentAmounts
        ) ?: BigDecimal.ZERO
        add(keyValue(text(R.string.print_meal_return_amount_due), money(amountDue), paperChars))
        add(keyValue(text(R.string.print_meal_return_paid), money(paid), paperChars))
        // The change row and its separator appear only when resolveMealReturnChangeAmount returns
        // a value, computed from the order's change and the confirmed change of refund records.
        resolveMealReturnChangeAmount(
            order.changeAmount,
            paymentRecords.filter { it.isRefundPrintRecord() }.map { it.confirmedChangeAmount }
        )?.let {
            add(separator(paperChars))
            add(keyValue(text(R.string.print_meal_return_change), money(it), paperChars))
        }
        add("")
        add(center(text(R.string.print_meal_return_welcome), paperChars))
    }

    private fun ShopPayeeBillEntity?.toCompanyHeaderLines(
        paperChars: Int,
        forceCenteredIdentity: Boolean
    ): List<String> {
        // Without a payee-bill configuration there is no header and no extra separator.
        if (this == null) return emptyList()
        // 强制居中时忽略配置；否则配置为 LEFT 时左对齐并加字段前缀。
        val leftAligned = !forceCenteredIdentity && position.equals("LEFT", ignoreCase = true)

        // 顺序为公司、地址、电话、税号。
        return buildList {
            // Company and address get field labels only in left-aligned mode. Phone and tax number
            // always use their labeled formats. Blank fields are skipped.
            companyName.orEmpty().trim().takeIf(String::isNotBlank)?.let { value ->
                addAll(headerLines(
                    value = if (leftAligned) {
                        PrintLocalizedText.resolve(R.string.print_company_format, value)
                    } else {
                        value
                    },
                    paperChars = paperChars,
                    centered = !leftAligned
                ))
            }
            companyAddress.orEmpty().trim().takeIf(String::isNotBlank)?.let { value ->
                addAll(headerLines(
                    value = if (leftAligned) {
                        PrintLocalizedText.resolve(R.string.print_address_format, value)
                    } else {
                        value
                    },
                    paperChars = paperChars,
                    centered = !leftAligned
                ))
            }
            phone.orEmpty().trim().takeIf(String::isNotBlank)?.let { value ->
                addAll(headerLines(
                    value = PrintLocalizedText.resolve(R.string.print_phone_format_2, value),
                    paperChars = paperChars,
                    centered = !leftAligned
                ))
            }
            taxNumber.orEmpty().trim().takeIf(String::isNotBlank)?.let { value ->
                addAll(headerLines(
                    value = PrintLocalizedText.resolve(R.string.print_tax_id_format, value),
                    paperChars = paperChars,
                    centered = !leftAligned
                ))
            }
        }.takeIf { it.isNotEmpty() }?.let { header -> header + separator(paperChars) } ?: emptyList()
    }

    /**
     * Kitchen ticket with shop name, order number, table or pickup identifier, time, note and
     * reason, then dish names with quantities and no amounts. Goods print only when operationCount
     * is above zero and packages only when the quantity is positive. When a stall set is given and
     * both lists are empty, no ticket is produced.
     */
    private fun renderKitchenDocument(
        shopName: String,
        order: OrderInfoEntity,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        deskName: String,
        paperChars: Int,
        documentType: PrinterDocumentType,
        selectedStalls: Set<Long>? = null
    ): List<String> {
        // 按档口筛选后没有商品时不出单。
        if (selectedStalls != null && items.isEmpty() && packageItems.isEmpty()) return emptyList()
        return buildList {
            add(center(shopName, paperChars))
            add(separator(paperChars))
            add(PrintLocalizedText.resolve(R.string.print_order_no_format, order.orderSn.orEmpty().ifBlank { order.id?.toString().orEmpty() }))
            // Dine-in orders show the table name and all other types show the pickup number, each
            // falling back to --.
            val identifier = resolveKitchenOrderIdentifier(order.orderType, deskName, order.takeNo)
            add(PrintLocalizedText.resolve(identifier.labelResId, identifier.value))
            add(
                PrintLocalizedText.resolve(
                    R.string.print_time_format,
                    CoreTimeManager.storageDateTimeToShop(order.createTime).orEmpty().ifBlank { "--" }
                )
            )
            order.remark?.trim()?.takeIf(String::isNotEmpty)?.let {
                add(PrintLocalizedText.resolve(R.string.print_note_format, it))
            }
            documentType.resolveCancellationReason(order.reason)?.let {
                add(PrintLocalizedText.resolve(R.string.print_reason_format, it))
            }
            add(separator(paperChars))
            // The header pairs the dish and quantity labels, right-aligning the quantity label
            // like the values below it.
            add(keyValue(text(R.string.print_dish), text(R.string.core_common_qty), paperChars))
            items.filter { it.operationCount > 0 }.forEach { item ->
                // 厨房单只打印菜名和数量，不打印金额。
                addAll(
                    keyValueLines(
                        item.name.orEmpty(),
                        OrderGoodsAmountCalculator.quantityText(item),
                        paperChars
                    )
                )
                // Unlike the cashier layouts, duplicate option lines are removed here before
                // printing.
                listOf(
                    item.specName?.takeIf { it.isNotBlank() }?.let {
                        PrintLocalizedText.resolve(R.string.print_variant_format, it)
                    },
                    OrderItemOptionDisplayFormatter.practiceText(item.practiceItems),
                    OrderItemOptionDisplayFormatter.ingredientText(item.ingredientItems)
                ).map { it.orEmpty().trim() }
                    .filter(String::isNotBlank)
                    .distinct()
                    .forEach { add("  $it") }
                item.remark?.trim()?.takeIf(String::isNotBlank)?.let {
                    add("  ${PrintLocalizedText.resolve(R.string.print_note_format, it)}")
                }
            }
            packageItems.filter { (it.quantity ?: 0) > 0 }.forEach { item ->
                val name = item.name.orEmpty()
                // Package quantities print as x followed by the count. Goods quantities use
                // OrderGoodsAmountCalculator.quantityText.
                val quantity = "x${item.quantity ?: 0}"
                addAll(keyValueLines(name, quantity, paperChars))
                // The stall set is forwarded so only sub-goods for the selected stalls are listed
                // under the package.
                addAll(packageGoodsPrintRows(
                    item = item,
                    paperChars = paperChars,
                    selectedStalls = selectedStalls
                ))
                item.remark?.trim()?.takeIf(String::isNotBlank)?.let {
                    add("  ${PrintLocalizedText.resolve(R.string.print_note_format, it)}")
                }
            }
        }
    }

    /**
     * Lists package contents as indented name*quantity lines, optionally restricted to a stall
     * set. Sub-goods with blank names are skipped. An unparsable or empty snapshot prints nothing
     * beyond what the parser returns.
     */
    private fun packageGoodsPrintRows(
        item: OrderPackageItemEntity,
        paperChars: Int,
        selectedStalls: Set<Long>? = null
    ): List<String> = buildList {
        OrderPackageGoodsSnapshotParser.parse(item.items)
            .filter { selectedStalls == null || it.stallId in selectedStalls }
            .filter { it.goodsName.isNotBlank() }
            .forEach { goods ->
                // 子商品折行时续行缩进两格。
                wrapPrinterText(
                    text = "  ${goods.goodsName}*${goods.quantity}",
                    maxWidth = paperChars,
                    continuationIndent = 2
                ).forEach { add(it) }
            }
    }

    /**
     * Meal-return documents show only refund records, labeled as refund-paytype with the refunded
     * amount negated. Other documents show paid records, except payments that some refund record
     * targets.
     */
    private fun List<OrderPaymentEntity>.toPrintPaymentRows(
        documentType: PrinterDocumentType
    ): List<Pair<String, BigDecimal>> {
        if (documentType.isMealReturnDocument()) {
            return filter { it.isRefundPrintRecord() }.map { record ->
                // 退款金额以负数显示。
                (PrintLocalizedText.resolve(R.string.print_refund) + "-" + record.payTypeName.orEmpty().ifBlank { "--" })
                    .to(OrderPaymentAmountFacts.refundedAmount(record).negate())
            }
        }
        // 被退款记录的 targetId 指向的支付不再作为收款行显示。
        val refundedTargetIds = mapNotNull { paymentRecord ->
            paymentRecord.targetId?.takeIf { paymentRecord.isRefundPrintRecord() }
        }.toSet()
        // Example: payment 7 paid 50.00 and a refund record with targetId 7 leave payment 7 off
        // the receipt. The refund record itself is not PAID, so it is not shown either.
        return filter { paymentRecord -> paymentRecord.isPaidPrintRecord() && paymentRecord.id !in refundedTargetIds }
            .map { paymentRecord ->
                (paymentRecord.payTypeName.orEmpty()
                    .ifBlank { text(R.string.print_receipt_payment) })
                    .to(paymentRecord.totalAmount ?: BigDecimal.ZERO)
            }
    }

    /**
     * The payment status is interpreted through PayStatus.fromValue; only PAID counts as a
     * collected payment.
     */
    private fun OrderPaymentEntity.isPaidPrintRecord(): Boolean =
        PayStatus.fromValue(payStatus) == PayStatus.PAID

    private fun OrderPaymentEntity.isRefundPrintRecord(): Boolean =
        PayStatus.fromValue(payStatus) == PayStatus.REFUND

    /**
     * Null or non-positive amounts are dropped, and a blank name uses the generic extra-fee label.
     */
    private fun List<OrderAdditionalRecordEntity>.toPrintAdditionalFeeRows(): List<Pair<String, BigDecimal>> =
        mapNotNull { record ->
            val amount = (record.additionalAmount ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
            if (amount <= BigDecimal.ZERO) {
                null
            } else {
                val name = record.additionalName.orEmpty().ifBlank { text(R.string.core_ui_extra_fee) }
                name to amount
            }
        }

    /**
     * Taxes follow the same rule: non-positive amounts are dropped, and a blank name becomes the
     * generic tax label.
     */
    private fun List<OrderTaxRecordEntity>.toPrintTaxFeeRows(): List<Pair<String, BigDecimal>> =
        mapNotNull { record ->
            val amount = record.taxAmount?.coerceAtLeast(BigDecimal.ZERO) ?: BigDecimal.ZERO
            if (amount <= BigDecimal.ZERO) {
                null
            } else {
                val name = record.taxName.orEmpty().ifBlank { text(R.string.core_common_tax) }
                name to amount
            }
        }

    private fun OrderGoodsItemEntity.effectivePrintUnitPrice(): BigDecimal =
        // 折后单价加上口味和加料金额。
        OrderGoodsDiscountCalculator.discountedUnitPrice(this)
            .add(this.practiceAmount ?: BigDecimal.ZERO)
            .add(this.ingredientAmount ?: BigDecimal.ZERO)

    /**
     * Weighed dishes use the discounted unit price alone. Other goods add practice and ingredient
     * amounts to it. The line total always comes from OrderGoodsAmountCalculator.lineAmount.
     */
    private fun goodsPrintRows(item: OrderGoodsItemEntity, quantity: Int, paperChars: Int): List<String> {
        val unit = if (item.weightDishes == true) {
            OrderGoodsDiscountCalculator.discountedUnitPrice(item)
        } else {
            item.effectivePrintUnitPrice()
        }
        val total = OrderGoodsAmountCalculator.lineAmount(item, quantity)
        return row4Lines(
            item.name.orEmpty(),
            OrderGoodsAmountCalculator.quantityText(item, quantity, ""),
            money(unit),
            money(total),
            paperChars
        )
    }

    /**
     * Like goodsPrintRows, but it also compares against the original unit price, with practice and
     * ingredient amounts added for non-weighed goods.
     */
    private fun mealReturnGoodsPrintRows(
        item: OrderGoodsItemEntity,
        quantity: Int,
        paperChars: Int
    ): List<String> {
        val unitPrice = if (item.weightDishes == true) {
            OrderGoodsDiscountCalculator.discountedUnitPrice(item)
        } else {
            item.effectivePrintUnitPrice()
        }
        val originalUnitPrice = if (item.weightDishes == true) {
            OrderGoodsDiscountCalculator.originalUnitPrice(item)
        } else {
            OrderGoodsDiscountCalculator.originalUnitPrice(item)
                .add(item.practiceAmount ?: BigDecimal.ZERO)
                .add(item.ingredientAmount ?: BigDecimal.ZERO)
        }
        val displayedTotal = OrderGoodsAmountCalculator.lineAmount(item, quantity)
        val lines = row4Lines(
            item.name.orEmpty(),
            OrderGoodsAmountCalculator.quantityText(item, quantity, ""),
            money(unitPrice),
            money(displayedTotal),
            paperChars
        ).toMutableList()
        // 原价高于实付单价时补一行原价。
        if (originalUnitPrice > unitPrice) {
            // The extra row fills only the price column, so the original price sits under the
            // discounted one.
            lines += row4(label = "", quantity = "", unitPrice = money(originalUnitPrice), total = "", paperChars = paperChars)
        }
        return lines
    }

    /**
     * Centered lines wrap without indent and are each centered. Left-aligned lines indent their
     * continuations by two columns.
     */
    private fun headerLines(value: String, paperChars: Int, centered: Boolean): List<String> =
        wrapPrinterText(
            text = value,
            maxWidth = paperChars,
            continuationIndent = if (centered) 0 else 2
        ).map { line -> if (centered) center(line, paperChars) else line }

    /**
     * Wraps text to maxWidth printer columns, treating each source line separately after trimming.
     * Example: width 10, indent 2 and 15 ASCII letters give the first 10 letters, then two spaces
     * plus the last 5.
     */
    private fun wrapPrinterText(text: String, maxWidth: Int, continuationIndent: Int = 0): List<String> {
        // Blank text or a non-positive width yields one empty line, so callers always get at least
        // one row. Blank source lines produce no output.
        if (text.isBlank() || maxWidth <= 0) return listOf("")
        return buildList {
            text.lineSequence().forEach { original ->
                var remaining = original.trim()
                var first = true
                while (remaining.isNotEmpty()) {
                    val prefix = if (first) "" else " ".repeat(continuationIndent.coerceAtLeast(0))
                    // 续行缩进计入可用宽度。
                    val available = (maxWidth - prefix.printerWidth()).coerceAtLeast(1)
                    val piece = remaining.takePrinterWidth(available)
                    add(prefix + piece)
                    // Leading spaces are trimmed after each cut, so continuation lines start with
                    // their indent and never with a leftover space.
                    remaining = remaining.drop(piece.length).trimStart()
                    first = false
                }
            }
        }.ifEmpty { listOf("") }
    }

    /**
     * Takes whole code points while their summed printer width fits. The receiver must be
     * non-empty, which the wrap loop guarantees.
     */
    private fun String.takePrinterWidth(maxWidth: Int): String {
        var width = 0
        var result = ""
        var index = 0
        while (index < length) {
            // 按码点整体读取，不拆开代理对。
            val codePoint = codePointAt(index)
            val text = substring(index, index + Character.charCount(codePoint))
            val next = text.printerWidth()
            if (width + next > maxWidth) break
            result += text
            width += next
            index += text.length
        }
        // If even the first code point is too wide, it is returned anyway. This guarantees the
        // wrap loop always advances, at the cost of one over-wide line, for example a two-column
        // character with maxWidth 1.
        return result.ifEmpty { substring(0, Character.charCount(codePointAt(0))) }
    }

    /** 80mm 纸每行 48 字符，其余 32 字符。 */
    private fun PrinterDeviceConfig.paperChars(): Int =
        if ((hardware as? PrinterHardwareSpec.Receipt)?.paperWidth == ReceiptPaperWidth.WIDTH_80) 48 else 32

    /**
     * The when has no else branch, so every PrinterDocumentType must be listed here. REFUND and
     * CANCEL share the meal-return title.
     */
    private fun PrinterDocumentType.titleResId(): Int = when (this) {
        PrinterDocumentType.KITCHEN -> R.string.core_common_kitchen_ticket
        PrinterDocumentType.KITCHEN_CANCEL -> R.string.print_kitchen_cancel
        PrinterDocumentType.KITCHEN_DINNER_CANCEL -> R.string.print_item_cancel
        PrinterDocumentType.CUSTOMER -> R.string.core_common_guest_check
        PrinterDocumentType.BILL -> R.string.print_receipt
        PrinterDocumentType.REFUND,
        PrinterDocumentType.CANCEL -> R.string.print_meal_return_receipt
        PrinterDocumentType.PRE_CHECK -> R.string.print_pre_check
        PrinterDocumentType.HANDOVER -> R.string.print_shift_report
        PrinterDocumentType.TABLE_TRANSFER -> R.string.print_table_transfer
        PrinterDocumentType.MERGE_ORDERS -> R.string.print_table_merge
        PrinterDocumentType.MEMBER_ACTION -> R.string.print_member_receipt
        PrinterDocumentType.KDS_SINGLE_GOODS -> R.string.print_kds_item
        PrinterDocumentType.KDS_GOODS_LIST -> R.string.print_kds_list
        PrinterDocumentType.LABEL_GOODS -> R.string.print_product_label
        PrinterDocumentType.UNKNOWN -> R.string.print_print_ticket
        PrinterDocumentType.DINING_QUEUE -> R.string.print_dining_queue
    }

    /**
     * A wrapped row becomes one string with embedded newlines. It is added as a single list
     * element and printed as several lines.
     */
    private fun row4(label: String, quantity: String, unitPrice: String, total: String, paperChars: Int): String =
        row4Lines(label, quantity, unitPrice, total, paperChars).joinToString("\n")

    /**
     * Four-column row with widths from row4ColumnWidths. Example at 32 characters: label 10,
     * quantity 4, price 9, total 9; at 48: label 18, quantity 4, price 12, total 14. Each column
     * wraps on its own, and the row has as many lines as its tallest column.
     */
    private fun row4Lines(label: String, quantity: String, unitPrice: String, total: String, paperChars: Int): List<String> {
        val widths = row4ColumnWidths(paperChars)
        val labelW = widths[0]
        val qtyW = widths[1]
        val priceW = widths[2]
        val totalW = widths[3]
        // 每列按打印宽度单独折行，再逐行拼接。
        val labelLines = wrapPrinterText(label, labelW)
        val quantityLines = wrapPrinterText(quantity, qtyW)
        // Money columns wrap two columns narrower than their cell, leaving room for the padding
        // spaces added below.
        val priceLines = wrapPrinterText(unitPrice, (priceW - 2).coerceAtLeast(1))
        val totalLines = wrapPrinterText(total, (totalW - 2).coerceAtLeast(1))
        val rowCount = maxOf(labelLines.size, quantityLines.size, priceLines.size, totalLines.size)
        return (0 until rowCount).map { index ->
            buildString {
                append(fit(labelLines.getOrNull(index).orEmpty(), labelW))
                append(fit(quantityLines.getOrNull(index).orEmpty(), qtyW, right = true))
                // 金额列两侧各留一个空格；折成多行时居中。
                append(fit(" ${priceLines.getOrNull(index).orEmpty()} ", priceW, right = true, centered = priceLines.size > 1))
                append(fit(" ${totalLines.getOrNull(index).orEmpty()} ", totalW, right = true, centered = totalLines.size > 1))
            }
        }
    }

    /**
     * The total column takes whatever remains, at least one column, so narrow papers do not
     * produce a negative width.
     */
    private fun row4ColumnWidths(paperChars: Int): IntArray {
        val labelW = if (paperChars >= 48) 18 else 10
        val priceW = if (paperChars >= 48) 12 else 9
        return intArrayOf(labelW, 4, priceW, (paperChars - labelW - 4 - priceW).coerceAtLeast(1))
    }

    /**
     * Key and value share one line when the value fits in half the paper width; otherwise the key
     * lines are followed by centered value lines, joined with newlines.
     */
    private fun keyValue(key: String, value: String, paperChars: Int): String {
        // 值超过半行宽时，键和值分行输出，值逐行居中。
        val maxValueWidth = paperChars / 2
        val valueWidth = value.printerWidth()
        if (valueWidth > maxValueWidth) {
            val valueLines = wrapPrinterText(value, paperChars).map { line -> center(line, paperChars) }
            return (wrapPrinterText(key, paperChars) + valueLines).joinToString("\n")
        }

        // 否则截断键，值靠右放在同一行。
        val keyText = key.truncateToPrinterWidth((paperChars - valueWidth - 1).coerceAtLeast(1))
        // Example: 32 columns, value 128.00 (6 columns). The key is truncated to 25 columns, and
        // spaces pad the line to exactly 32 with the value flush right.
        return keyText + " ".repeat((paperChars - keyText.printerWidth() - valueWidth).coerceAtLeast(1)) + value
    }

    /**
     * Same as keyValue, but the key wraps instead of being truncated, so long dish names stay
     * complete on kitchen tickets.
     */
    private fun keyValueLines(key: String, value: String, paperChars: Int): List<String> {
        if (value.printerWidth() > paperChars / 2) return keyValue(key, value, paperChars).lines()

        val valueWidth = value.printerWidth()
        val keyWidth = (paperChars - valueWidth - 1).coerceAtLeast(1)
        return wrapPrinterText(key, keyWidth).mapIndexed { index, line ->
            if (index == 0) {
                // 值只放在键的首行右侧，续行单独成行。
                line + " ".repeat((paperChars - line.printerWidth() - valueWidth).coerceAtLeast(1)) + value
            } else line
        }
    }

    /**
     * Truncates to the paper width and pads only on the left. Example: 7 columns of text on 32
     * gives 12 leading spaces.
     */
    private fun center(text: String, paperChars: Int): String {
        val valueText = text.truncateToPrinterWidth(paperChars)
        val left = ((paperChars - valueText.printerWidth()) / 2).coerceAtLeast(0)
        return " ".repeat(left) + valueText
    }

    private fun separator(paperChars: Int): String = "-".repeat(paperChars)

    /**
     * Fits text into a fixed-width cell. Embedded newlines become spaces, overlong text is
     * truncated, and the remainder is padded left, right or both.
     */
    private fun fit(
        text: String,
        width: Int,
        right: Boolean = false,
        centered: Boolean = false
    ): String {
        val valueText = text.replace("\n", " ").truncateToPrinterWidth(width)
        val padding = " ".repeat((width - valueText.printerWidth()).coerceAtLeast(0))
        return when {
            centered -> {
                // 奇数留白多出的一格放在右侧。
                val startPadding = padding.take(padding.length / 2)
                val endPadding = padding.drop(padding.length / 2)
                startPadding + valueText + endPadding
            }
            right -> padding + valueText
            else -> valueText + padding
        }
    }

    /**
     * Stops before the first code point that would exceed the width, and may return an empty
     * string. takePrinterWidth, by contrast, always keeps one code point.
     */
    private fun String.truncateToPrinterWidth(width: Int): String =
        if (width <= 0) "" else {
            val result = StringBuilder()
            var usedWidth = 0
            var index = 0
            while (index < length) {
                val codePoint = codePointAt(index)
                val character = substring(index, index + Character.charCount(codePoint))
                val nextWidth = usedWidth + character.printerWidth()
                if (nextWidth > width) break
                result.append(character)
                usedWidth = nextWidth
                index += character.length
            }
            result.toString()
        }

    /** 按票据字符集的字节数计算打印宽度，中文等全角字符占两列。 */
    private fun String.printerWidth(): Int = toByteArray(RECEIPT_CHARSET).size

    private fun money(value: BigDecimal): String =
        CoreMoneyFormatter.formatDisplayNumber(value)

    /**
     * Rounds before choosing the sign, so a value that rounds to zero gets no plus sign.
     */
    private fun signedMoney(value: BigDecimal): String {
        val rounded = CoreMoneyFormatter.round(value)
        val prefix = if (rounded > BigDecimal.ZERO) "+" else ""
        return prefix + CoreMoneyFormatter.formatDisplayNumber(rounded)
    }

    private fun text(resId: Int): String = PrintLocalizedText.resolve(resId)

    private companion object {
        // 系统不支持 GBK 时退回 UTF-8。
        val RECEIPT_CHARSET: Charset = runCatching { Charset.forName("GBK") }.getOrDefault(Charsets.UTF_8)
    }
}

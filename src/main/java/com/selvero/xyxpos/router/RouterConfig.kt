package com.selvero.xyxpos.router

import android.net.Uri

object RouterConfig {
    private const val POS_SCHEME = "pos"
    private const val KDS_SCHEME = "kds"
    private const val AD_SCHEME = "ad"
    /**
     * Shared port written into every Uri built here, since every builder goes through buildUri.
     */
    private const val PORT = 8686

    /**
     * SETTING_SECTION_DEVICE and SETTING_SECTION_PRINTER are passed as the section by
     * deviceSettingActivityUri and printerActivityUri.
     */
    const val PARAM_SETTING_SECTION = "section"
    const val PARAM_ORDER_STATUS_FILTER = "statusFilter"
    const val ORDER_STATUS_FILTER_UNSETTLED = "unsettled"
    const val EXTRA_SCANNED_ORDER = "extra_scanned_order"
    const val EXTRA_ORDER_ID = "extra_order_id"
    const val SETTING_SECTION_DEVICE = "device"
    const val SETTING_SECTION_BUSINESS = "business"
    const val SETTING_SECTION_PRINTER = "printer"

    private fun buildUri(scheme: String, host: String, path: String): Uri {
        return Uri.parse("$scheme://$host:$PORT$path")
    }

    fun loginActivityUri(): Uri = buildUri(scheme = POS_SCHEME, host = "login", path = "/login")

    fun activationActivityUri(): Uri = buildUri(scheme = POS_SCHEME, host = "activation", path = "/activation")

    fun deviceSettingActivityUri(): Uri = settingActivityUri(sectionId = SETTING_SECTION_DEVICE)

    fun printerActivityUri(): Uri = settingActivityUri(sectionId = SETTING_SECTION_PRINTER)

    fun kdsMainActivityUri(): Uri = buildUri(scheme = KDS_SCHEME, host = "main", path = "/main")

    fun adMainActivityUri(): Uri = buildUri(scheme = AD_SCHEME, host = "main", path = "/main")

    fun diningQueueTerminalActivityUri(): Uri =
        buildUri(scheme = POS_SCHEME, host = "dining_queue_terminal", path = "/queue")

    fun selfOrderChooseActivityUri(): Uri =
        buildUri(scheme = POS_SCHEME, host = "self_order_choose", path = "/self_order_choose")

    fun selfOrderAdActivityUri(): Uri =
        buildUri(scheme = POS_SCHEME, host = "self_ad_screen", path = "/self_ad_screen")

    fun selfOrderSettingActivityUri(): Uri =
        buildUri(scheme = POS_SCHEME, host = "self_setting", path = "/self_setting")

    /**
     * Self-service devices get the self-order setting screen; others get the general setting
     * screen with no section.
     */
    fun settingsHomeActivityUri(isSelfService: Boolean): Uri {
        return if (isSelfService) selfOrderSettingActivityUri() else settingActivityUri()
    }

    fun tableOrderActivityUri(): Uri = buildUri(scheme = POS_SCHEME, host = "table_order", path = "/table_order")

    fun settingActivityUri(sectionId: String? = null): Uri {
        val baseUri = buildUri(scheme = POS_SCHEME, host = "setting", path = "/setting")
        val normalizedSectionId = sectionId?.takeIf { it.isNotBlank() } ?: return baseUri
        return baseUri.buildUpon()
            .appendQueryParameter(PARAM_SETTING_SECTION, normalizedSectionId)
            .build()
            ?: baseUri
    }

    fun menuActivityUri(): Uri = buildUri(scheme = POS_SCHEME, host = "menu", path = "/menu")

    fun goodsActivityUri(): Uri = buildUri(scheme = POS_SCHEME, host = "goods", path = "/goods")

    fun orderActivityUri(): Uri = buildUri(scheme = POS_SCHEME, host = "order", path = "/order")

    fun unsettledOrderListActivityUri(): Uri {
        return orderActivityUri().buildUpon()
            .appendQueryParameter(PARAM_ORDER_STATUS_FILTER, ORDER_STATUS_FILTER_UNSETTLED)
            .build()
    }

    fun startOrderActivityUri(): Uri =
        buildUri(scheme = POS_SCHEME, host = "start_order", path = "/start_order")

    fun handoverActivityUri(): Uri = buildUri(scheme = POS_SCHEME, host = "handover", path = "/handover")

    fun memberActivityUri(): Uri = buildUri(scheme = POS_SCHEME, host = "member", path = "/member")

    fun deviceAssignmentActivityUri(): Uri =
        buildUri(scheme = POS_SCHEME, host = "device_assignment", path = "/device_assignment")
}

/*
 * Builds one fixed SettingScreenUiState with every settings page filled in: general, business,
 * KDS, shop devices, printers, cash drawer, payment terminals, customer display and about, plus
 * the scale and card reader pages. Each page is put together from a few repeated pieces:
 * SettingRowUiState rows, SettingOptionGroupUiState groups of selectable options, and device cards
 * grouped under a SettingDeviceGroupKey. A row can show a value with a chevron, a switch, a status
 * with a tone, or a highlighted title. Rows that carry a SettingRowAction pair that row with an
 * action key. The value is a top-level val, created once when the file's class is loaded, and it
 * needs no call order.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.AboutSettingPageUiState
import com.selvero.xyxpos.setting.bean.BusinessSettingPageUiState
import com.selvero.xyxpos.setting.bean.CashDrawerSettingPageUiState
import com.selvero.xyxpos.setting.bean.CustomerDisplaySettingPageUiState
import com.selvero.xyxpos.setting.bean.DeviceListSettingPageUiState
import com.selvero.xyxpos.setting.bean.GeneralSettingPageUiState
import com.selvero.xyxpos.setting.bean.KdsSettingPageUiState
import com.selvero.xyxpos.setting.bean.PlaceholderSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupKey
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingDisplayModeUiState
import com.selvero.xyxpos.setting.bean.SettingInfoNoticeUiState
import com.selvero.xyxpos.setting.bean.SettingOptionGroupUiState
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingOptionUiState
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.bean.SettingStatusTone

/**
 * The data below follows some fixed patterns. Every option group has exactly one selected entry,
 * and it is always the first; the display mode list does the same. Each group's maxPerRow equals
 * its option count: 3, 3, 5 and 2. The device card ids are all distinct, with 1001 and 1002 under
 * the printer groups and 2001 and 2002 under the payment terminal groups. The three KDS timeout
 * rows share EDIT_KDS_TIMEOUT_SETTINGS and rise through 20, 30 and 40 minutes. The label printer
 * group has no devices and sets emptyText. Rows without a rowAction, such as the system service
 * status row and most about rows, carry only display fields.
 */
val previewSettingScreenUiState = SettingScreenUiState(
    navigationItems = settingNavigationItems,
    generalPage = GeneralSettingPageUiState(
        title = "通用设置",
        showBackgroundSettings = true,
        topRows = listOf(
            SettingRowUiState(
                title = "网络",
                valueText = "LuckyPOS",
                showChevron = true,
                rowAction = SettingRowAction.OPEN_SYSTEM_NETWORK_SETTINGS,
            ),
            SettingRowUiState(
                title = "语言",
                valueText = "简体中文",
                showChevron = true,
                rowAction = SettingRowAction.OPEN_APP_LANGUAGE_DIALOG,
            ),
            SettingRowUiState(
                title = "声音",
                valueText = "提示音量：70%",
                showChevron = true,
                rowAction = SettingRowAction.OPEN_SYSTEM_SOUND_SETTINGS,
            ),
        ),
        fontSizeGroup = SettingOptionGroupUiState(
            title = "字体大小",
            description = "部分界面在超大字体下可能会存在显示异常问题，请谨慎选择",
            options = listOf(
                SettingOptionUiState(
                    optionKey = SettingOptionKey.FONT_SIZE_DEFAULT,
                    label = "默认",
                    selected = true,
                ),
                SettingOptionUiState(
                    optionKey = SettingOptionKey.FONT_SIZE_LARGE,
                    label = "大",
                ),
                SettingOptionUiState(
                    optionKey = SettingOptionKey.FONT_SIZE_EXTRA_LARGE,
                    label = "超大",
                ),
            ),
            maxPerRow = 3,
        ),
        cardBackgroundGroup = SettingOptionGroupUiState(
            title = "卡片背景色",
            options = listOf(
                SettingOptionUiState(
                    optionKey = SettingOptionKey.CARD_BACKGROUND_DEFAULT,
                    label = "默认",
                    selected = true,
                ),
                SettingOptionUiState(
                    optionKey = SettingOptionKey.CARD_BACKGROUND_DEEP,
                    label = "深",
                ),
                SettingOptionUiState(
                    optionKey = SettingOptionKey.CARD_BACKGROUND_DEEPEST,
                    label = "最深",
                ),
            ),
            maxPerRow = 3,
        ),
        middleRows = listOf(
            SettingRowUiState(
                title = "显示",
                valueText = "亮度: 100%",
                showChevron = true,
                rowAction = SettingRowAction.OPEN_SYSTEM_DISPLAY_SETTINGS,
            ),
            SettingRowUiState(
                title = "网络接口配置",
                valueText = "当前环境与国家",
                showChevron = true,
                rowAction = SettingRowAction.OPEN_HTTP_ENV_CONFIG,
            ),
        ),
        actionRows = listOf(
            SettingRowUiState(
                title = "锁屏功能",
                subtitle = "启用后，屏幕熄灭时进入锁屏界面",
                switchChecked = false,
                rowAction = SettingRowAction.TOGGLE_APP_SCREEN_LOCK,
            ),
            SettingRowUiState(
                title = "重启设备",
                titleHighlighted = true,
                rowAction = SettingRowAction.REQUEST_DEVICE_REBOOT,
            ),
            SettingRowUiState(
                title = "立即锁屏",
                titleHighlighted = true,
                rowAction = SettingRowAction.REQUEST_DEVICE_LOCK_SCREEN,
            ),
        ),
    ),
    businessPage = BusinessSettingPageUiState(
        title = "营业设置",
        basicGroupTitle = "基础信息",
        basicRows = listOf(
            SettingRowUiState(
                title = "类型",
                valueText = "主收银",
                showChevron = true,
                rowAction = SettingRowAction.SWITCH_DEVICE_TYPE,
            ),
            SettingRowUiState(
                title = "系统服务",
                statusText = "在线",
                statusTone = SettingStatusTone.SUCCESS,
            ),
            SettingRowUiState(
                title = "设备名称",
                valueText = "Floor 1 POS",
                showChevron = true,
                rowAction = SettingRowAction.EDIT_DEVICE_NAME,
            ),
        ),
        orderGroupTitle = "点餐设置",
        areaRow = SettingRowUiState(
            title = "桌台显示区域",
            subtitle = "选择后桌台页只展示对应区域的桌台，全部区域表示不限制。",
            valueText = "全部区域",
            showChevron = true,
            rowAction = SettingRowAction.SELECT_TABLE_DISPLAY_AREA,
        ),
        sourceGroup = SettingOptionGroupUiState(
            title = "接单来源",
            options = listOf(
                SettingOptionUiState(
                    optionKey = SettingOptionKey.ORDER_SOURCE_ALL,
                    label = "所有来源",
                    selected = true,
                ),
                SettingOptionUiState(
                    optionKey = SettingOptionKey.ORDER_SOURCE_KIOSK,
                    label = "自助点餐机",
                ),
                SettingOptionUiState(
                    optionKey = SettingOptionKey.ORDER_SOURCE_PAD,
                    label = "Pad",
                ),
                SettingOptionUiState(
                    optionKey = SettingOptionKey.ORDER_SOURCE_MOBILE_QUICK_ORDER,
                    label = "点餐手机端快速点餐",
                ),
                SettingOptionUiState(
                    optionKey = SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER,
                    label = "点餐手机端桌台点餐",
                ),
            ),
            maxPerRow = 5,
        ),
        tableRangeGroup = SettingOptionGroupUiState(
            title = "点餐手机端桌台点餐接单范围",
            options = listOf(
                SettingOptionUiState(
                    optionKey = SettingOptionKey.TABLE_RANGE_ALL,
                    label = "全部",
                    selected = true,
                ),
                SettingOptionUiState(
                    optionKey = SettingOptionKey.TABLE_RANGE_SELECTED_AREA_ONLY,
                    label = "仅接收所选区域订单",
                ),
            ),
            maxPerRow = 2,
        ),
        voicePromptRow = SettingRowUiState(
            title = "接单语音提示",
            switchChecked = true,
            rowAction = SettingRowAction.TOGGLE_ORDER_VOICE_PROMPT,
        ),
        syncGroupTitle = "同步",
        syncRow = SettingRowUiState(
            title = "同步店铺配置",
            subtitle = "从管理平台同步店铺配置。",
            titleHighlighted = true,
            rowAction = SettingRowAction.SYNC_STORE_CONFIG,
        ),
        dataResetGroupTitle = "数据重置",
        dataResetRow = SettingRowUiState(
            title = "重置所有数据",
            subtitle = "保留基础资料，清除订单、桌态、交班和菜品本地库存设置。",
            titleHighlighted = true,
            rowAction = SettingRowAction.RESET_BUSINESS_DATA,
        ),
        tableResetRow = SettingRowUiState(
            title = "重置桌台数据",
            subtitle = "清空开桌记录、桌态和关联订单，保留其它营业数据。",
            titleHighlighted = true,
            rowAction = SettingRowAction.RESET_TABLE_DATA,
        ),
    ),
    kdsPage = KdsSettingPageUiState(
        title = "KDS",
        timeoutGroupTitle = "超时设置",
        timeoutGroupDescription = "提示：这里设置的是通用时长。",
        aboutToTimeoutRow = SettingRowUiState(
            title = "即将超时",
            valueText = "20 分钟",
            showChevron = true,
            rowAction = SettingRowAction.EDIT_KDS_TIMEOUT_SETTINGS,
        ),
        timeoutRow = SettingRowUiState(
            title = "超时",
            valueText = "30 分钟",
            showChevron = true,
            rowAction = SettingRowAction.EDIT_KDS_TIMEOUT_SETTINGS,
        ),
        seriousTimeoutRow = SettingRowUiState(
            title = "严重超时",
            valueText = "40 分钟",
            showChevron = true,
            rowAction = SettingRowAction.EDIT_KDS_TIMEOUT_SETTINGS,
        ),
        stationGroupTitle = "档口设置",
        workModeRow = SettingRowUiState(
            title = "KDS本机工作状态",
            valueText = "配菜，制作，传菜",
            showChevron = true,
            rowAction = SettingRowAction.EDIT_KDS_WORK_MODE,
        ),
        stationRow = SettingRowUiState(
            title = "后厨档口",
            valueText = "热菜制作档口 A",
            showChevron = true,
            rowAction = SettingRowAction.EDIT_KDS_STATION_NAME,
        ),
        voicePromptRow = SettingRowUiState(
            title = "语音提示",
            switchChecked = true,
            rowAction = SettingRowAction.TOGGLE_KDS_VOICE_PROMPT,
        ),
        mergeSameDishRow = SettingRowUiState(
            title = "合并相同菜品",
            switchChecked = true,
            rowAction = SettingRowAction.TOGGLE_KDS_MERGE_SAME_DISH,
        ),
        orderTimeRangeRow = SettingRowUiState(
            title = "订单显示时间范围",
            valueText = "最近 3 小时",
            showChevron = true,
            rowAction = SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE,
        ),
        stallBindingRow = SettingRowUiState(
            title = "KDS档口绑定",
            valueText = "全部档口",
            showChevron = true,
            rowAction = SettingRowAction.EDIT_KDS_STALL_BINDING,
        ),
        localSoldOutRow = SettingRowUiState(
            title = "允许本机沽清",
            switchChecked = true,
            rowAction = SettingRowAction.TOGGLE_KDS_LOCAL_SOLD_OUT,
        ),
    ),
    devicePage = SettingShopDevicePageUiState(
        devices = listOf(
            SettingShopDeviceUiState(
                name = "前台 POS",
                sn = "POS123456",
                ipText = "192.168.1.10:18989",
                usageText = "在线",
                inUse = true,
                deviceTypeText = "POS",
                roleText = "主机",
                snText = "POS123456",
            ),
            SettingShopDeviceUiState(
                name = "后厨 KDS",
                sn = "KDS123456",
                ipText = "192.168.1.22:18989",
                usageText = "离线",
                inUse = false,
                deviceTypeText = "后厨 KDS",
                roleText = "从机",
                snText = "KDS123456",
            ),
        ),
    ),
    printerPage = DeviceListSettingPageUiState(
        title = "打印机",
        groups = listOf(
            SettingDeviceGroupUiState(
                groupKey = SettingDeviceGroupKey.PRINTER_RECEIPT,
                title = "Receipt printer",
                actionText = "+ 添加打印机",
                devices = listOf(
                    SettingDeviceCardUiState(
                        deviceId = 1001L,
                        name = "Front desk receipt printer",
                        enabled = true,
                        statusTone = SettingStatusTone.SUCCESS,
                        statusText = "Enabled",
                        description = "IP: 192.168.1.100 | Port: 9100 | Updated: 2026-04-22 15:32",
                    ),
                    SettingDeviceCardUiState(
                        deviceId = 1002L,
                        name = "Kitchen printer",
                        enabled = false,
                        statusTone = SettingStatusTone.WARNING,
                        statusText = "异常",
                        description = "打印机异常，请检查纸张。",
                    ),
                ),
            ),
            SettingDeviceGroupUiState(
                groupKey = SettingDeviceGroupKey.PRINTER_LABEL,
                title = "Label printer",
                actionText = "+ 添加打印机",
                devices = emptyList(),
                emptyText = "No label printers",
            ),
        ),
    ),
    cashDrawerPage = CashDrawerSettingPageUiState(
        title = "钱箱",
        rows = listOf(
            SettingRowUiState(
                title = "开钱箱",
                titleHighlighted = true,
                rowAction = SettingRowAction.OPEN_CASH_DRAWER,
            ),
        ),
    ),
    paymentTerminalPage = DeviceListSettingPageUiState(
        title = "支付终端",
        groups = listOf(
            SettingDeviceGroupUiState(
                groupKey = SettingDeviceGroupKey.PAYMENT_EDC,
                title = "EDC",
                actionText = "+ Add EDC",
                devices = listOf(
                    SettingDeviceCardUiState(
                        deviceId = 2001L,
                        name = "Front desk EDC",
                        enabled = true,
                        statusTone = SettingStatusTone.SUCCESS,
                        statusText = "Enabled",
                        description = "API: https://api.payment.local/v1/sync | Terminal: T-839212",
                    ),
                ),
            ),
            SettingDeviceGroupUiState(
                groupKey = SettingDeviceGroupKey.PAYMENT_SMART_SCAN,
                title = "Smart Scan Terminal",
                description = "Preview data only.",
                actionText = "+ Add terminal",
                devices = listOf(
                    SettingDeviceCardUiState(
                        deviceId = 2002L,
                        name = "Front desk scan box",
                        enabled = true,
                        statusTone = SettingStatusTone.SUCCESS,
                        statusText = "Enabled",
                        description = "Serial: COM3 | Terminal: S-10029",
                    ),
                ),
            ),
        ),
    ),
    customerDisplayPage = CustomerDisplaySettingPageUiState(
        title = "客显屏",
        displayModes = listOf(
            SettingDisplayModeUiState(
                optionKey = SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT,
                title = "菜品信息 + 点餐内容 (同屏)",
                description = "适用于大尺寸客显屏",
                selected = true,
            ),
            SettingDisplayModeUiState(
                optionKey = SettingScreenConfig.CUSTOMER_DISPLAY_AD_ONLY,
                title = "仅广告",
                description = "副屏空闲时展示欢迎页或广告。",
            ),
            SettingDisplayModeUiState(
                optionKey = SettingScreenConfig.CUSTOMER_DISPLAY_ORDER_ONLY,
                title = "仅点餐内容",
                description = "适用于小尺寸客显屏",
            ),
        ),
        notice = SettingInfoNoticeUiState(
            title = "客显屏内容说明",
            lines = listOf(
                "常规点餐：包含菜品名称、点餐数量、总计金额与应付金额的明细核对信息。",
                "会员信息：在查阅会员时，客显屏将同步展示脱敏处理后的会员手机号、会员卡号等核心身份。",
                "扫码支付：当顾客选择扫码支付时，屏幕将自动全屏或居中放大展示付款二维码以提升扫码效率。",
            ),
        ),
    ),
    aboutPage = AboutSettingPageUiState(
        title = "关于",
        rows = listOf(
            SettingRowUiState(
                title = "型号",
                valueText = "FH15611-D",
            ),
            SettingRowUiState(
                title = "SN",
                valueText = "POS20250421",
                rowAction = SettingRowAction.TAP_ABOUT_DEVICE_SN,
            ),
            SettingRowUiState(
                title = "WLAN",
                valueText = "00:1A:2B:3C:4D:5E",
            ),
            SettingRowUiState(
                title = "蓝牙",
                valueText = "00:1A:2B:3C:4D:5F",
            ),
            SettingRowUiState(
                title = "IP",
                valueText = "192.168.1.100",
            ),
            SettingRowUiState(
                title = "应用版本",
                valueText = "POS V1.0.1.48",
            ),
            SettingRowUiState(
                title = "固件版本",
                valueText = "V2.1.0_20250101",
            ),
            SettingRowUiState(
                title = "检查更新",
                titleHighlighted = true,
                rowAction = SettingRowAction.CHECK_APP_UPDATE,
            ),
        ),
    ),
    scalePage = PlaceholderSettingPageUiState(
        title = "电子秤",
        description = "暂未提供设计。",
    ),
    cardReaderPage = PlaceholderSettingPageUiState(
        title = "读卡器",
        description = "暂未提供设计。",
    ),
)

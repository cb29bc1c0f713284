/*
 * Supplies fixed sample UI states for the self-order screens: categories, products, cart lines,
 * the ordering screen, the order confirmation, payment options and setting entries. Nothing is
 * computed; counts and amounts are written by hand and kept consistent across the lists. Products
 * point at the category ids, selected counts match cart counts, and the screen and confirmation
 * totals add up the cart. Changing one value means updating the related texts and totals as well.
 */
package com.selvero.xyxpos.selforder

import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderCategoryUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmFeeUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderMode
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderScreenUiState
import com.selvero.xyxpos.selforder.bean.SelfPayOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfSettingItemType
import com.selvero.xyxpos.selforder.bean.SelfSettingItemUiState

import java.math.BigDecimal

object SelfOrderPreviewData {
    /**
     * The first entry has id 0 and is the only one passed true; its count of 8 equals 3 + 2 + 3
     * from the other three.
     */
    val categories = listOf(
        SelfOrderCategoryUiState(0L, CoreText.raw("全部"), 8, true),
        SelfOrderCategoryUiState(1L, CoreText.raw("主食"), 3),
        SelfOrderCategoryUiState(2L, CoreText.raw("饮品"), 2),
        SelfOrderCategoryUiState(3L, CoreText.raw("小吃"), 3),
    )

    /**
     * The second argument matches the category ids above (1, 1, 2, 3). Each price is given both as
     * a BigDecimal and as preformatted text. The selectedCount values 1 and 2 equal the cart
     * counts below.
     */
    val products = listOf(
        SelfOrderProductUiState(1L, 1L, "Beef Burger", BigDecimal("6.5"), "$ 6.50", imageTintArgb = 0xFFFFD9B3),
        SelfOrderProductUiState(2L, 1L, "Chicken Rice", BigDecimal("7.2"), "$ 7.20", imageTintArgb = 0xFFFFE4CF, selectedCount = 1),
        SelfOrderProductUiState(3L, 2L, "Iced Tea", BigDecimal("2.0"), "$ 2.00", imageTintArgb = 0xFFD9F4FF, hasSpecification = true, selectedCount = 2),
        SelfOrderProductUiState(4L, 3L, "French Fries", BigDecimal("3.5"), "$ 3.50", imageTintArgb = 0xFFFFF0B8),
    )

    /**
     * Line ids differ in shape: the plain item uses p:2|simple, while Iced Tea, which has a
     * specification, uses a longer key and carries specText. Each total is count times unit price:
     * 1 × 7.2 = $ 7.20 and 2 × 2.0 = $ 4.00.
     */
    val cartItems = listOf(
        SelfOrderCartItemUiState(
            lineId = "p:2|simple",
            productId = 2L,
            name = "Chicken Rice",
            count = 1,
            unitPrice = BigDecimal("7.2"),
            totalPriceText = "$ 7.20",
        ),
        SelfOrderCartItemUiState(
            lineId = "p:3|s:1|pr:|in:",
            productId = 3L,
            name = "Iced Tea",
            count = 2,
            unitPrice = BigDecimal("2.0"),
            specText = "Large",
            totalPriceText = "$ 4.00",
        ),
    )

    /**
     * totalCount 3 is 1 + 2 cart units, and totalAmount 11.2 is 7.20 + 4.00.
     */
    val screenUiState = SelfOrderScreenUiState(
        mode = SelfOrderMode.DINE_IN,
        categories = categories,
        products = products,
        cartItems = cartItems,
        totalCount = 3,
        totalAmount = BigDecimal("11.2"),
        totalAmountText = "$ 11.20",
    )

    /**
     * The total follows from the parts: 11.20 + 0.50 + 0.56 + 0.00 + 0.61 − 0.07 = 12.80. The fee
     * detail lists repeat the 0.50 and 0.61 amounts, and the zero erase amount is hidden through
     * showEraseAmount.
     */
    val confirmUiState = SelfOrderConfirmUiState(
        items = cartItems,
        totalCount = 3,
        subtotalAmountText = "$ 11.20",
        additionalFeeAmountText = "$ 0.50",
        serviceFeeAmountText = "$ 0.56",
        eraseAmountText = "$ 0.00",
        taxAmountText = "$ 0.61",
        discountAmountText = "- $ 0.07",
        showEraseAmount = false,
        totalAmountText = "$ 12.80",
        additionalFeeDetails = listOf(
            SelfOrderConfirmFeeUiState("additional_1", CoreText.raw("Packaging Fee"), "$ 0.50"),
        ),
        taxFeeDetails = listOf(
            SelfOrderConfirmFeeUiState("tax_1", CoreText.raw("GST"), "$ 0.61"),
        ),
    )

    /**
     * Three options keyed by id; the member option takes its image from the core module's
     * resources, the other two from this module's R.
     */
    val payOptions = listOf(
        SelfPayOptionUiState(
            id = "front",
            title = CoreText.raw("前台支付"),
            subtitle = CoreText.raw("提交后凭取餐号到前台付款"),
            imageResId = R.drawable.ic_self_pay_front_card,
        ),
        SelfPayOptionUiState(
            id = "member",
            title = CoreText.raw("会员支付"),
            subtitle = CoreText.raw("登录会员后扣余额"),
            imageResId = com.selvero.xyxpos.core.R.drawable.core_member_card,
        ),
        SelfPayOptionUiState(
            id = "qris",
            title = CoreText.raw("扫码支付"),
            subtitle = CoreText.raw("支持 QRIS 等在线支付方式"),
            imageResId = R.drawable.ic_self_pay_contactless_card,
        ),
    )

    /**
     * Eleven entries, each pairing a setting type with a title and a short description.
     */
    val settingItems = listOf(
        SelfSettingItemUiState(SelfSettingItemType.LANGUAGE, "语言", "English / 中文 / ไทย / Indonesia"),
        SelfSettingItemUiState(SelfSettingItemType.NETWORK, "网络", "检查当前自助点餐机网络连接"),
        SelfSettingItemUiState(SelfSettingItemType.BLUETOOTH, "蓝牙", "打开系统蓝牙设置连接外设"),
        SelfSettingItemUiState(SelfSettingItemType.BRIGHTNESS, "亮度", "根据门店环境调整屏幕亮度"),
        SelfSettingItemUiState(SelfSettingItemType.VOLUME, "音量", "调整提示音和系统音量"),
        SelfSettingItemUiState(SelfSettingItemType.TIME, "时间", "打开系统日期和时间设置"),
        SelfSettingItemUiState(SelfSettingItemType.PRINTER, "打印机", "管理本机打印机配置"),
        SelfSettingItemUiState(SelfSettingItemType.HUMAN_SENSOR, "人体感应", "由设备系统或固件控制唤醒能力"),
        SelfSettingItemUiState(SelfSettingItemType.SCREEN_WAKE, "熄屏唤醒", "熄屏时自动唤醒并显示开始点餐页"),
        SelfSettingItemUiState(SelfSettingItemType.REBOOT, "重启", "自助机重启需使用系统电源能力"),
        SelfSettingItemUiState(SelfSettingItemType.VERSION, "版本", "查看应用版本和设备编号"),
    )
}

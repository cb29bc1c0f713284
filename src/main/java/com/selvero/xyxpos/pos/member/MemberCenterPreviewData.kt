/*
 * Builds one fixed, fully populated member-center UI state in code, with no loading, parsing or
 * computing. A single top-level value nests the search texts, the register and tutorial guide, and
 * two member details. Each member carries contacts, summary stats, coupons, point and balance
 * rows, card rows, benefits, level rules, consumption rows, favourite goods and action buttons.
 * Every figure is a preformatted string, so whatever shows it receives text rather than numbers.
 * The file's one helper, memberActionButtons, is called once per member while the top-level value
 * is built and supplies that member's button row.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionButtonUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterActionType
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactItemUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterContactType
import com.selvero.xyxpos.pos.bean.member.MemberCenterCouponUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterGuideUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterLevelRuleUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMetricItemUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterSummaryStatUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState

/**
 * Built once, when the file's top-level properties are initialised, and then shared by every
 * reader because it is a val. In the guide, false and null are passed by position between named
 * arguments, so they bind to the guide constructor's sixth and seventh parameters, and reordering
 * that constructor could silently rebind them. Related figures are separate literals that nothing
 * checks. For the first member, 6000000 real plus 888800 bonus gives the 6888800 shown as both
 * balance and summary, and 2 plus 4 coupons gives the summary's 6. The second member's levelRules
 * list is empty.
 */
val previewMemberCenterUiState = MemberCenterUiState(
    searchPlaceholder = "输入手机号/会员号",
    addMemberButtonText = "添加会员",
    emptySearchText = "通过输入会员信息或扫码查询",
    guide = MemberCenterGuideUiState(
        registerTitle = "自助注册会员",
        registerSubtitle = "顾客手机扫码自助注册会员",
        tutorialTitle = "会员教程",
        tutorialSubtitle = "店员扫码了解会员使用说明",
        registerQrContent = "https://example.com/member/home/10001",
        false,
        null,
        tutorialQrContent = "https://www.youtube.com/watch?v=d5TMD1NdU2g"
    ),
    members = listOf(
        MemberCenterMemberDetailUiState(
            id = 1L,
            name = "李常乐",
            memberCode = "0001-2507-0003-000",
            phone = "13800000001",
            avatarLabel = "李",
            avatarColors = listOf(Color(0xFFF7BE93), Color(0xFFBC6A4F)),
            statusText = "正常",
            statusColor = Color(0xFF13C91B),
            levelTag = "LV.7",
            levelText = "钻石会员",
            levelTagTextColor = Color(0xFF774310),
            levelTagBackground = Color(0xFFFED7AA),
            joinDate = "16/02/2025",
            joinStore = "小刘私房菜",
            latestConsumptionDate = "16/02/2026",
            contacts = listOf(
                MemberCenterContactItemUiState(MemberCenterContactType.PHONE, "13800000001"),
                MemberCenterContactItemUiState(MemberCenterContactType.EMAIL, "member.one@mail.example"),
                MemberCenterContactItemUiState(MemberCenterContactType.BIRTHDAY, "16/12/2010"),
                MemberCenterContactItemUiState(MemberCenterContactType.SEX, "女"),
                MemberCenterContactItemUiState(MemberCenterContactType.ADDRESS, "176 Stokes Wells, North Winnifred, Ecuador 88551-8753")
            ),
            note = "偏好少辣，不吃香菜，老会员，结婚纪念日 5 月 20 日，曾给出好建议，重点跟进。",
            summaryStats = listOf(
                MemberCenterSummaryStatUiState("余额", "6888800"),
                MemberCenterSummaryStatUiState("积分", "8800"),
                MemberCenterSummaryStatUiState("优惠券", "6")
            ),
            coupons = listOf(
                MemberCenterCouponUiState("店庆10元券", "$ 10", "满 $120 可用", "共 2 张", "有效期至 12/08/2027"),
                MemberCenterCouponUiState("生日特惠券", "$ 10", "无门槛", "共 4 张", "有效期至 12/08/2027")
            ),
            points = listOf(
                MemberCenterMetricItemUiState("当前可用积分：", "8800"),
                MemberCenterMetricItemUiState("累计积分：", "18800"),
                MemberCenterMetricItemUiState("即将失效积分：", "800"),
                MemberCenterMetricItemUiState("即将失效时间：", "16/02/2026 00:00:00")
            ),
            balances = listOf(
                MemberCenterMetricItemUiState("当前账户余额：", "6888800"),
                MemberCenterMetricItemUiState("实充余额：", "6000000"),
                MemberCenterMetricItemUiState("赠送余额：", "888800"),
                MemberCenterMetricItemUiState("历史总储值：", "6888810"),
                MemberCenterMetricItemUiState("历史累计实充金额：", "6000010"),
                MemberCenterMetricItemUiState("历史累计赠送金额：", "888800")
            ),
            physicalCards = listOf(
                MemberCenterMetricItemUiState("卡号：", "6666666666"),
                MemberCenterMetricItemUiState("开卡门店：", "小刘私房菜"),
                MemberCenterMetricItemUiState("开卡时间：", "14:20 16/02/2026"),
                MemberCenterMetricItemUiState("卡状态：", "正常", valueColor = Color(0xFF13C91B))
            ),
            benefits = listOf(
                MemberCenterMetricItemUiState("会员适用门店：", "连锁全部门店"),
                MemberCenterMetricItemUiState("会员折扣：", "优惠 10%"),
                MemberCenterMetricItemUiState("消费积分加赠：", "2 倍"),
                MemberCenterMetricItemUiState("生日规则：", "生日当天消费返 2 倍积分"),
                MemberCenterMetricItemUiState("充值规则：", "充值返 2 倍积分"),
                MemberCenterMetricItemUiState("会员日：", "16/02"),
                MemberCenterMetricItemUiState("会员等级规则：", "", clickable = true)
            ),
            levelRules = listOf(
                MemberCenterLevelRuleUiState("普通等级", "否", "否", "否", "否", "享会员价"),
                MemberCenterLevelRuleUiState("青铜", "否", "否", "50积分", "否", "享会员价"),
                MemberCenterLevelRuleUiState("白银", "否", "整单优惠 5%", "50积分/优惠券 x1", "否", "享会员价"),
                MemberCenterLevelRuleUiState("黄金", "否", "整单优惠 10%", "100积分/优惠券 x1", "否", "享会员价"),
                MemberCenterLevelRuleUiState("铂金", "否", "整单优惠 15%", "100积分/优惠券 x2", "否", "享会员价"),
                MemberCenterLevelRuleUiState("钻石", "否", "整单优惠 20%", "100积分/优惠券 x2", "消费获 2 倍积分", "享会员价"),
                MemberCenterLevelRuleUiState("黑钻", "否", "整单优惠 25%", "100积分/优惠券 x2", "消费获 3 倍积分", "享会员价")
            ),
            consumptions = listOf(
                MemberCenterMetricItemUiState("累计消费：", "$15680"),
                MemberCenterMetricItemUiState("笔单价：", "$156.8"),
                MemberCenterMetricItemUiState("总消费次数：", "100"),
                MemberCenterMetricItemUiState("消费频率：", "每月 2 次"),
                MemberCenterMetricItemUiState("最近 30 天消费次数：", "6 次"),
                MemberCenterMetricItemUiState("最近消费金额：", "$268"),
                MemberCenterMetricItemUiState("消费门店：", "小刘私房菜"),
                MemberCenterMetricItemUiState("消费时间：", "16/02/2026 14:30")
            ),
            favoriteGoods = listOf(
                MemberCenterMetricItemUiState("1.", "招牌烤鸭 25"),
                MemberCenterMetricItemUiState("2.", "宫保鸡丁 18"),
                MemberCenterMetricItemUiState("3.", "麻婆豆腐 15"),
                MemberCenterMetricItemUiState("4.", "糖醋里脊 12"),
                MemberCenterMetricItemUiState("5.", "红烧肉 10"),
                MemberCenterMetricItemUiState("6.", "白切鸡 8"),
                MemberCenterMetricItemUiState("7.", "鸡蛋羹 6"),
                MemberCenterMetricItemUiState("8.", "清蒸鲈鱼 5"),
                MemberCenterMetricItemUiState("9.", "酸辣土豆丝 4"),
                MemberCenterMetricItemUiState("10.", "西红柿鸡蛋 3")
            ),
            actionButtons = memberActionButtons()
        ),
        MemberCenterMemberDetailUiState(
            id = 2L,
            name = "刘德轩",
            memberCode = "0001-2507-0003-222",
            phone = "13800000002",
            avatarLabel = "刘",
            avatarColors = listOf(Color(0xFF8CC8FF), Color(0xFF2B75C9)),
            statusText = "正常",
            statusColor = Color(0xFF13C91B),
            levelTag = "LV.5",
            levelText = "黄金会员",
            levelTagTextColor = Color(0xFF7A4A1A),
            levelTagBackground = Color(0xFFFED7AA),
            joinDate = "18/08/2024",
            joinStore = "Lucky POS",
            latestConsumptionDate = "22/04/2026",
            contacts = listOf(
                MemberCenterContactItemUiState(MemberCenterContactType.PHONE, "13800000002"),
                MemberCenterContactItemUiState(MemberCenterContactType.EMAIL, "member.two@mail.example"),
                MemberCenterContactItemUiState(MemberCenterContactType.BIRTHDAY, "08/11/1992"),
                MemberCenterContactItemUiState(MemberCenterContactType.SEX, "男"),
                MemberCenterContactItemUiState(MemberCenterContactType.ADDRESS, "Kuala Lumpur, Jalan Ampang 88")
            ),
            note = "偏好少油，常点套餐，午市高频到店会员。",
            summaryStats = listOf(
                MemberCenterSummaryStatUiState("余额", "25600"),
                MemberCenterSummaryStatUiState("积分", "3200"),
                MemberCenterSummaryStatUiState("优惠券", "2")
            ),
            coupons = listOf(
                MemberCenterCouponUiState("午市套餐券", "$ 8", "满 $60 可用", "共 1 张", "有效期至 30/05/2026")
            ),
            points = listOf(
                MemberCenterMetricItemUiState("当前可用积分：", "3200"),
                MemberCenterMetricItemUiState("累计积分：", "9800"),
                MemberCenterMetricItemUiState("即将失效积分：", "0"),
                MemberCenterMetricItemUiState("即将失效时间：", "暂无")
            ),
            balances = listOf(
                MemberCenterMetricItemUiState("当前账户余额：", "25600"),
                MemberCenterMetricItemUiState("实充余额：", "20000"),
                MemberCenterMetricItemUiState("赠送余额：", "5600"),
                MemberCenterMetricItemUiState("历史总储值：", "31200"),
                MemberCenterMetricItemUiState("历史累计实充金额：", "25000"),
                MemberCenterMetricItemUiState("历史累计赠送金额：", "6200")
            ),
            physicalCards = listOf(
                MemberCenterMetricItemUiState("卡号：", "8888888888"),
                MemberCenterMetricItemUiState("开卡门店：", "Lucky POS"),
                MemberCenterMetricItemUiState("开卡时间：", "09:30 18/08/2024"),
                MemberCenterMetricItemUiState("卡状态：", "正常", valueColor = Color(0xFF13C91B))
            ),
            benefits = listOf(
                MemberCenterMetricItemUiState("会员适用门店：", "Lucky POS 全部门店"),
                MemberCenterMetricItemUiState("会员折扣：", "优惠 8%"),
                MemberCenterMetricItemUiState("消费积分加赠：", "1.5 倍"),
                MemberCenterMetricItemUiState("生日规则：", "生日周返双倍积分"),
                MemberCenterMetricItemUiState("充值规则：", "充值返 1.5 倍积分"),
                MemberCenterMetricItemUiState("会员日：", "08/11"),
                MemberCenterMetricItemUiState("会员等级规则：", "", clickable = true)
            ),
            levelRules = emptyList(),
            consumptions = listOf(
                MemberCenterMetricItemUiState("累计消费：", "$6880"),
                MemberCenterMetricItemUiState("笔单价：", "$98.0"),
                MemberCenterMetricItemUiState("总消费次数：", "70"),
                MemberCenterMetricItemUiState("消费频率：", "每月 1 次"),
                MemberCenterMetricItemUiState("最近 30 天消费次数：", "2 次"),
                MemberCenterMetricItemUiState("最近消费金额：", "$188"),
                MemberCenterMetricItemUiState("消费门店：", "Lucky POS"),
                MemberCenterMetricItemUiState("消费时间：", "22/04/2026 12:10")
            ),
            favoriteGoods = listOf(
                MemberCenterMetricItemUiState("1.", "牛肉饭 12"),
                MemberCenterMetricItemUiState("2.", "咖喱鸡 9"),
                MemberCenterMetricItemUiState("3.", "海鲜炒面 7")
            ),
            actionButtons = memberActionButtons()
        )
    )
)

/**
 * Returns a new list of five buttons on every call, so each member gets its own list instance
 * rather than a shared one. Only three buttons set actionType: MEMBER_OPERATION,
 * TRANSACTION_DETAIL and RECHARGE. The card-operation and coupon-sending buttons take whatever
 * default the constructor declares for it. Only the recharge button passes primary = true. Because
 * the function is private to this file and both members call it, editing the buttons here changes
 * both members' rows at once and affects nothing outside the file.
 */
private fun memberActionButtons(): List<MemberCenterActionButtonUiState> = listOf(
    MemberCenterActionButtonUiState("会员操作", actionType = MemberCenterActionType.MEMBER_OPERATION),
    MemberCenterActionButtonUiState("卡操作"),
    MemberCenterActionButtonUiState("发优惠券"),
    MemberCenterActionButtonUiState("交易明细", actionType = MemberCenterActionType.TRANSACTION_DETAIL),
    MemberCenterActionButtonUiState("充值", primary = true, actionType = MemberCenterActionType.RECHARGE)
)

/*
 * Fixed sp font sizes and matching line heights for KDS text, kept as plain integer constants.
 */
package com.selvero.xyxpos.kds.component

/** KDS 常看文本的最小绝对字号。 */
internal object KdsTypography {
    const val MinimumReadableSp = 20

    /** 页面级标题，行高 40sp。 */
    const val PageTitleSp = 32
    /** 工具栏主文本，也用于“食材详情”等次级标题。 */
    const val PrimarySp = 24
    /** 默认正文、输入和短说明，行高 28sp。 */
    const val SupportingSp = 20
    /** 带数量的正文摘要。 */
    const val SummarySp = 22
    /** 未选择或未连接等说明文本。 */
    const val CaptionSp = 14
    /** 菜品卡片名称和低层级详情行。 */
    const val CardTitleSp = 28
    /** 时间、订单号等元数据。 */
    const val MetadataSp = 18
    /** 注意事项和稍低层级正文。 */
    const val DetailSp = 30
    /** 徽标使用最小粗体标签。 */
    const val BadgeSp = 12
    /** 强调大字（超时分钟等），比详情字号更醒目。 */
    const val EmphasisSp = 40

    // ── 行高（sp；统一为字号的 1.25–1.5×）──
    const val PageTitleLineHeightSp = 40
    /**
     * Primary text at 24sp with a 30sp line height gives 1.25×, the lower end. Metadata at 18sp
     * with 26sp gives about 1.44×.
     */
    const val PrimaryLineHeightSp = 30
    const val SupportingLineHeightSp = 28
    const val SummaryLineHeightSp = 30
    const val CaptionLineHeightSp = 18
    const val CardTitleLineHeightSp = 40
    const val MetadataLineHeightSp = 26
    const val DetailLineHeightSp = 38
    const val BadgeLineHeightSp = 16
}

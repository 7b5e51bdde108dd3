package com.telnetor.bill.app.autobill.core

/** 标准输出结构（金额单位：人民币分） */
data class BillRecord(
    val app: String,                 // 来源应用包名
    val title: String,               // 标题
    val amountCent: Long,            // 金额，单位：分
    val occurredAt: Long,            // 毫秒时间戳
    val orderId: String? = null,     // 订单/流水号（可空）
    val merchant: String? = null,    // 商户/对手方（可空）
    val extras: Map<String, String> = emptyMap()
)

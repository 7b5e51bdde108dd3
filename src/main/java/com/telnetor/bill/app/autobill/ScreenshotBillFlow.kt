/*
 * Runs one screenshot-to-bill attempt. It refuses to start while another attempt is running, and
 * it requests screen-capture permission when none is stored. Otherwise it captures and reads the
 * screen through BillOcrPipeline, racing an 8-second timeout posted on the main looper. The OCR
 * text is normalized into an OcrPack of progressively narrower line sets, which feed page-type and
 * scene classification and the extractors for amount, counterparty, merchant, payment method and
 * remark. A high-confidence result is passed to Flutter through the addBill call; any other
 * outcome emits a not-found event and posts a failure notification. Every exit must reach
 * detectOnceFinish to clear the shared running flag, and onPermissionResult restarts the flow
 * through the foreground service once permission is granted.
 */
package com.telnetor.bill.app.autobill

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.telnetor.bill.app.FlutterBridge
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * 截图记账一次性流程
 */
object ScreenshotBillFlow {
  private const val TAG = "SS_FLOW"

  // 未授权 → 拉起 ScreenCapturePermissionActivity → 授权后 start service 重试一次
  private val running = AtomicBoolean(false)
  /**
   * Set when the permission activity is launched. It is cleared only in onPermissionResult or when
   * the launch throws. While it stays set, later calls without permission end at once with reason
   * already_launching instead of opening another permission screen.
   */
  private val permissionLaunching = AtomicBoolean(false)

  /**
   * Upper bound on the wait for the OCR callback. When it elapses, the timeout runnable reports a
   * failure and releases running, even if the pipeline never calls back.
   */
  private const val TIMEOUT_MS = 8000L
  /**
   * The same channel id is used when ensureChannel creates the channel and when
   * showResultNotification builds the notification, so both must stay identical.
   */
  private const val RESULT_CHANNEL_ID = "screenshot_bill_result"
  private const val RESULT_CHANNEL_NAME = "截图记账结果"
  private const val RESULT_NOTI_ID = 33001

  // 金额打分阈值
  private const val AUTO_THRESHOLD = 80
  /**
   * extractAmountConservative returns null for a best candidate below this score. It is also the
   * lower score bound in the needConfirm gate inside detectOnce.
   */
  private const val MIN_SHOW_THRESHOLD = 40
  /**
   * Minimum score gap between the two best candidates with different values. A smaller gap marks
   * the hit as a conflict, and a conflicting hit blocks automatic adding.
   */
  private const val CONFLICT_DELTA_SCORE = 30

  /**
   * Marked volatile so that a source written by detectOnce is visible to onPermissionResult on
   * whichever thread calls it. Every path through onPermissionResult clears it.
   */
  @Volatile
  private var pendingSource: String? = null

  /**
   * 发生“需要权限”时先记录 source，权限回到 Service 后继续。
   */
  fun detectOnce(context: Context, source: String) {
    // The application context is what the permission activity, the OCR pipeline and the
    // notifications receive, so the long-lived OCR callback does not hold the caller's context.
    val appCtx = context.applicationContext
    Log.d(TAG, "detectOnce enter source=$source hasPerm=${ScreenCaptureStore.hasPermission()}")

    // The check and the claim happen in one atomic step, so only one caller can enter. A rejected
    // caller emits a busy event and returns without touching running, because the active run still
    // owns the flag.
    if (!running.compareAndSet(false, true)) {
      Log.w(TAG, "detectOnce ignored: already running")
      FlutterBridge.emitEvent(mapOf("type" to "screenshot_detect_busy", "source" to source))
      return
    }

    FlutterBridge.emitEvent(mapOf("type" to "screenshot_detect_start", "source" to source))

    // Without stored permission, this call ends after trying to open the permission screen and
    // never starts OCR. The retry comes later through onPermissionResult.
    if (!ScreenCaptureStore.hasPermission()) {
      Log.w(TAG, "no permission -> start ScreenCapturePermissionActivity")
      // The source is saved before the launch so onPermissionResult can resume with it, and it
      // takes precedence over the source passed back with the result.
      pendingSource = source

      // 防止弹窗风暴
      if (permissionLaunching.compareAndSet(false, true)) {
        try {
          ScreenCapturePermissionActivity.start(appCtx, source)
        } catch (t: Throwable) {
          // If the launch throws, the launching flag is reset so a later call can try again. The
          // caller still receives a need_permission event below.
          Log.e(TAG, "start permission activity failed", t)
          permissionLaunching.set(false)
        }
      } else {
        // Another permission screen is already pending. The caller is told why, and running is
        // released so the caller does not stay blocked as busy.
        FlutterBridge.emitEvent(mapOf("type" to "screenshot_need_permission", "source" to source, "reason" to "already_launching"))
        detectOnceFinish("need_permission_launching")
        return
      }

      // running is released here so that the retry started from onPermissionResult can pass the
      // compareAndSet gate.
      FlutterBridge.emitEvent(mapOf("type" to "screenshot_need_permission", "source" to source))
      detectOnceFinish("need_permission")
      return
    }

    Log.d(TAG, "has permission -> start OCR pipeline")

    // The main-looper handler hosts the timeout. The done flag is shared by the timeout runnable
    // and the OCR callback, so that only the first one to finish reports a result and calls
    // detectOnceFinish.
    val main = Handler(Looper.getMainLooper())
    val done = AtomicBoolean(false)

    // hard timeout (also ensures running is reset)
    val timeoutRunnable = Runnable {
      // If the OCR callback has already set done, this compareAndSet fails and the timeout does
      // nothing.
      if (done.compareAndSet(false, true)) {
        Log.e(TAG, "OCR timeout after ${TIMEOUT_MS}ms")
        FlutterBridge.emitEvent(
          mapOf(
            "type" to "screenshot_bill_failed",
            "source" to source,
            "reason" to "timeout"
          )
        )
        detectOnceFinish("timeout")
      }
    }
    // The timeout is posted before capture starts, so a pipeline that never calls back still ends
    // the run after TIMEOUT_MS.
    main.postDelayed(timeoutRunnable, TIMEOUT_MS)

    BillOcrPipeline.captureAndOcrOnce(appCtx) { text ->
      if (done.get()) {
        // A callback that arrives after the timeout has already reported a failure and released
        // running, so processing it would produce a second result.
        Log.w(TAG, "OCR callback after timeout, ignore")
        return@captureAndOcrOnce
      }
      // Marking done and removing the timeout keeps the runnable from emitting a timeout failure
      // after a real result.
      done.set(true)
      main.removeCallbacks(timeoutRunnable)

      val raw = text.trim()
      Log.d(TAG, "OCR done len=${raw.length}")
      // Logs at most the first 400 characters of the trimmed OCR text.
      Log.d(TAG, "OCR text(400)=\n${raw.take(400)}")

      // Blank OCR output is reported as not found without a notification.
      if (raw.isEmpty()) {
        FlutterBridge.emitEvent(mapOf("type" to "screenshot_bill_not_found", "source" to source))
        detectOnceFinish("ocr_empty")
        return@captureAndOcrOnce
      }

      val pack = buildOcrPack(raw)

      // 分类优先用 coreLines，依次回退到 billLines / allLines
      val lines = pack.coreLines.ifEmpty { pack.billLines.ifEmpty { pack.allLines } }

      // 动账单列表页：不识别，不入账（简洁提示）
      val pageTypeGate = detectPageType(lines)
      // Page type is decided from the narrowest non-empty line set. A list page stops the run with
      // a not-found event and a notification asking for a single bill's detail screen.
      if (pageTypeGate == BillPageType.LIST_PAGE) {
        FlutterBridge.emitEvent(
          mapOf(
            "type" to "screenshot_bill_not_found",
            "source" to source,
            "reason" to "list_page_not_supported"
          )
        )
        showResultNotification(
          appCtx,
          success = false,
          args = mapOf("reason" to "这是账单列表页，请进入单笔账单详情后再识别")
        )
        detectOnceFinish("list_page_blocked")
        return@captureAndOcrOnce
      }

      // Scene detection and the field extractors read billLines, which are cropped at trailing
      // sections but not narrowed to the core window. The amount extractor receives the whole
      // pack.
      val sceneCode = detectSceneCode(pack.billLines, pageTypeGate)
      val amountHit = extractAmountSmart(pack, pageTypeGate, sceneCode)
      val counterparty = extractCounterparty(pack.billLines, pageTypeGate)
      val paymentMethod = extractPaymentMethod(pack.billLines)
      val merchant = extractMerchant(pack.billLines, pageTypeGate)
      val remarkHint = extractRemarkHint(pack.billLines)

      // Page type fixes the direction for every type except LIST_PAGE and UNKNOWN. LIST_PAGE has
      // already returned, so detectDirection's keyword scan only matters for UNKNOWN pages.
      val directionByPage = resolveDirectionByPageType(pageTypeGate)
      val direction = directionByPage ?: detectDirection(pageTypeGate, lines)
      // Signs are stripped here, for example -12.50 becomes 12.50, and signedAmountForDirection
      // restores them later from the direction.
      val cleanAmount = amountHit?.amount?.replace("-", "")?.replace("+", "")?.trim()
      val summaryText = buildSummaryText(pageTypeGate, direction, cleanAmount, counterparty, merchant, remarkHint, paymentMethod)
      val remarkText = buildRemarkText(pageTypeGate, counterparty, merchant, remarkHint, paymentMethod)
      val semantic = BillSemantic(
        pageType = pageTypeGate,
        sceneCode = sceneCode,
        direction = direction,
        amount = cleanAmount,
        counterparty = counterparty,
        merchant = merchant,
        remarkHint = remarkHint,
        paymentMethod = paymentMethod,
        summaryText = summaryText,
        remarkText = remarkText
      )

      // The prompt-style content combines the semantic summary, the amount candidates, the core
      // lines and the full filtered text, and it travels with both the event and addBill.
      val aiContent = buildAiContent(semantic, amountHit, pack.coreLines, pack.detectTextAll)

      // Automatic adding needs an amount scored at least 80, no conflict, and a page type other
      // than UNKNOWN or LIST_PAGE. For example, a PAYMENT hit scored 126 without conflict gives
      // true.
      val autoOk = (amountHit != null && amountHit.score >= AUTO_THRESHOLD && !amountHit.conflict && pageTypeGate != BillPageType.UNKNOWN && pageTypeGate != BillPageType.LIST_PAGE)
      // needConfirm is false only when the same gates pass at the lower threshold of 40 and, for
      // transfer and red-packet pages, a counterparty was found. A TRANSFER_OUT hit scored 120
      // with no counterparty still yields true, which blocks adding.
      val needConfirm = if (amountHit != null && amountHit.score >= MIN_SHOW_THRESHOLD && !amountHit.conflict && pageTypeGate != BillPageType.UNKNOWN && pageTypeGate != BillPageType.LIST_PAGE) {
        // 转账/红包必须识别出交易对方
        val needsCounterparty = pageTypeGate == BillPageType.TRANSFER_OUT || pageTypeGate == BillPageType.TRANSFER_IN ||
          pageTypeGate == BillPageType.RED_PACKET_OUT || pageTypeGate == BillPageType.RED_PACKET_IN
        needsCounterparty && counterparty.isNullOrBlank()
      } else {
        true
      }

      // Defaults give the events concrete values when no amount was found.
      val hintScore = amountHit?.score ?: 0
      val hintConflict = amountHit?.conflict ?: false
      val hintReason = amountHit?.reason ?: ""
      // The fingerprint is sent in both the event and addBill. It is built from page type, amount,
      // the first name found and the first core lines.
      val fingerprint = buildEvidenceFingerprint(pageTypeGate, cleanAmount, merchant, counterparty, pack.coreLines)

      Log.d(
        TAG,
        "semantic pageType=$pageTypeGate sceneCode=$sceneCode direction=$direction counterparty=$counterparty merchant=$merchant paymentMethod=$paymentMethod remarkHint=$remarkHint summary=$summaryText"
      )
      Log.d(TAG, "amountHit=${amountHit} autoOk=$autoOk coreLen=${pack.detectTextCore.length}")

      // 回传 OCR 文本与语义提示（去掉空值）
      val ocrEvent = mutableMapOf<String, Any?>(
        "type" to "screenshot_ocr_text",
        "source" to source,
        "entryType" to source,
        "pageType" to pageTypeGate.name,
        "sceneCode" to sceneCode.name,
        "directionHint" to direction,
        "summaryText" to summaryText,
        "remarkText" to remarkText,
        "merchantHint" to merchant,
        "counterpartyHint" to counterparty,
        "paymentMethodHint" to paymentMethod,
        "remarkHint" to remarkHint,
        "rawText" to pack.raw.take(1600),
        "detectTextBill" to pack.detectTextBill.take(1600),
        "detectTextCore" to pack.detectTextCore.take(1600),
        "detectTextAll" to pack.detectTextAll.take(1600),
        "content" to aiContent.take(2400),
        "hintAmount" to cleanAmount,
        "hintScore" to hintScore,
        "hintReason" to hintReason,
        "hintConflict" to hintConflict,
        "auto" to autoOk,
        "fingerprint" to fingerprint
      ).filterValues { it != null }
      // This event goes out on every path that gets past the list-page check, before the auto-add
      // decision. Null hints are dropped by filterValues, text fields are cut to 1600 characters
      // and content to 2400.
      FlutterBridge.emitEvent(ocrEvent)

      // 高置信且无需人工确认：直接 invoke addBill
      if (autoOk && !needConfirm) {
        // Spending gets a minus sign, so 支出 with 35.00 gives -35.00. The same signed value is sent
        // as both amount and price.
        val signedAmount = signedAmountForDirection(cleanAmount, direction)
        // addBill receives longer text limits than the event (3000, 4000 and 6000 characters), and
        // payTime is the moment of capture rather than a time read from the screenshot.
        FlutterBridge.invoke(
          "addBill",
          mapOf(
            "source" to source,
            "entryType" to source,
            "sceneCode" to sceneCode.name,
            "ts" to System.currentTimeMillis(),
            "content" to (summaryText + "\n\n" + aiContent).take(6000),
            "summaryText" to summaryText,
            "remark" to remarkText,
            "pageType" to pageTypeGate.name,
            "directionHint" to direction,
            "counterpartyHint" to counterparty,
            "merchantHint" to merchant,
            "paymentMethodHint" to paymentMethod,
            "remarkHint" to remarkHint,
            "detectTextBill" to pack.detectTextBill.take(3000),
            "detectTextCore" to pack.detectTextCore.take(3000),
            "detectTextAll" to pack.detectTextAll.take(4000),
            "rawText" to pack.raw.take(4000),
            "hintAmount" to cleanAmount,
            "hintScore" to hintScore,
            "hintReason" to hintReason,
            "hintConflict" to hintConflict,
            "needConfirm" to needConfirm,
            "autoOk" to autoOk,
            "fingerprint" to fingerprint,
            "amount" to signedAmount,
            "price" to signedAmount,
            "priceDesc" to summaryText,
            "payTime" to nowPayTimeText()
          )
        )
        detectOnceFinish("invoked_addBill_with_semantic_summary")
        return@captureAndOcrOnce
      }

      // 未命中/低分/冲突/需确认：不入库，仅提示原因
      val fallbackReason = when {
        // Reasons are checked in order: no amount first, then a conflict, then a score below 80.
        // The else branch covers a score of at least 80 that was blocked either by an UNKNOWN page
        // or by needConfirm, such as a transfer without a counterparty.
        amountHit == null -> "未识别到明确金额，请进入单笔账单详情后重试"
        amountHit.conflict -> "识别到多个疑似金额，请进入单笔账单详情后重试"
        amountHit.score < AUTO_THRESHOLD -> "金额置信度不足，请进入单笔账单详情后重试"
        else -> if (pageTypeGate == BillPageType.UNKNOWN) "未识别到明确账单类型，请进入单笔账单详情后重试" else "本次截图需要人工确认，已跳过自动入库"
      }

      // The not-found event carries the score and conflict flag so Flutter can tell a weak hit
      // from no hit at all.
      FlutterBridge.emitEvent(
        mapOf(
          "type" to "screenshot_bill_not_found",
          "source" to source,
          "reason" to fallbackReason,
          "hintScore" to hintScore,
          "hintConflict" to hintConflict
        )
      )

      showResultNotification(appCtx, false, mapOf("reason" to fallbackReason))
      detectOnceFinish("skip_need_confirm")
    }
  }

  /**
   * This is the only place running is cleared. Each exit of detectOnce after the busy check, and
   * the timeout runnable, end here.
   */
  private fun detectOnceFinish(reason: String) {
    Log.d(TAG, "finish: $reason")
    running.set(false)
  }

  /**
   * Repayment scenes try labelled repayment lines first and fall back to general scoring when none
   * match. The medical scene checks for a 0.00 line before the general scorer. Every other scene
   * goes straight to conservative scoring.
   */
  private fun extractAmountSmart(pack: OcrPack, pageType: BillPageType, sceneCode: SceneCode): MoneyHit? {
    if (sceneCode == SceneCode.HUABEI_REPAY || sceneCode == SceneCode.CREDIT_REPAY) {
      val repay = extractRepayAmount(pack.billLines)
      if (repay != null) return repay
    }
    if (sceneCode == SceneCode.MEDICAL_INSURANCE) {
      // The first bill line showing the amount 0.00 (not 100.00 or 20.00) yields a fixed 0.00 hit
      // scored 95, which clears AUTO_THRESHOLD. It stays unsigned even for 支出.
      for (line in pack.billLines) {
        if (Regex("""(?<![\d.,])0\.00(?!\d)""").containsMatchIn(line)) {
          return MoneyHit(
            amount = "0.00",
            score = 95,
            conflict = false,
            reason = "medical_insurance_zero_self_pay",
            ctx = "医保支付且疑似无自费",
            topCandidates = listOf("0.00 (medical)")
          )
        }
      }
    }
    // Scoring uses the core window when it has text and otherwise the cropped bill text.
    val base = if (pack.detectTextCore.isNotBlank()) pack.detectTextCore else pack.detectTextBill
    return extractAmountConservative(base, pageType)
  }

  /**
   * Scans lines that carry a strong repayment label and collects every number on them through
   * normalizeMoney, all with the fixed score 95. The first one found wins, unsigned and never in
   * conflict. For example, 本次还款 ¥1,200.00 yields 1200.00. A labelled line holding two numbers
   * contributes both, and the earlier one is used.
   */
  private fun extractRepayAmount(lines: List<String>): MoneyHit? {
    val strongRepayKw = listOf("本次还款", "还款金额", "已还", "应还", "还款成功", "本期应还")
    val ignoreKw = listOf("最低还款", "手续费", "优惠", "红包", "积分", "剩余待还", "可用额度")
    val moneyRe = Regex("""[¥￥]?\s*(-?\d+(?:,\d{3})*(?:\.\d{1,2})?)""")

    val hits = mutableListOf<Pair<String, Int>>()
    for (line in lines) {
      // The ignore check runs first, so a line such as a minimum-payment line is skipped even when
      // it also contains a strong label like 应还.
      if (ignoreKw.any { line.contains(it) }) continue
      if (strongRepayKw.any { line.contains(it) }) {
        for (m in moneyRe.findAll(line)) {
          val raw = m.groupValues.getOrNull(1).orEmpty()
          val amt = normalizeMoney(raw) ?: continue
          hits.add(amt to 95)
        }
      }
    }

    if (hits.isNotEmpty()) {
      val amount = hits.first().first.replace("-", "")
      // The context is the whole line list joined and capped at 160 characters, not only the line
      // that matched.
      val ctx = lines.joinToString(" | ").take(160)
      return MoneyHit(amount, 95, false, "repay_strong_label", ctx, hits.take(3).map { "${it.first} (s=${it.second})" })
    }
    return null
  }

  /**
   * Called when the permission screen returns. Denial and a missing store entry both end the flow
   * with an event. Only a grant that the store confirms restarts capture.
   */
  fun onPermissionResult(context: Context, granted: Boolean, source: String) {
    Log.d(TAG, "onPermissionResult granted=$granted source=$source")

    // 无论结果如何，都允许下次再拉起授权页
    permissionLaunching.set(false)

    if (!granted) {
      FlutterBridge.emitEvent(mapOf("type" to "screenshot_permission_denied", "source" to source))
      pendingSource = null
      return
    }

    // granted=true 只是授权结果，真正可用性必须以 Store 为准
    if (!ScreenCaptureStore.hasPermission()) {
      FlutterBridge.emitEvent(mapOf("type" to "screenshot_need_permission", "source" to source, "reason" to "store_missing"))
      pendingSource = null
      return
    }

    // 授权成功：启动前台服务重试一次
    val s = pendingSource ?: source
    pendingSource = null
    // The retry runs through the foreground service, with the source tagged _after_permission so
    // events from the retry can be told apart from the first attempt.
    ScreenCaptureForegroundService.start(context.applicationContext, "${s}_after_permission")
  }

  // -------------------------
  // OCR pack + gating helpers
  // -------------------------

  enum class BillPageType {
    PAYMENT,        // 商家支付
    TRANSFER_OUT,   // 转账给别人
    TRANSFER_IN,    // 别人转给你
    RED_PACKET_OUT, // 发红包
    RED_PACKET_IN,  // 收到红包
    REFUND,         // 退款成功
    RECEIPT,        // 收款到账/二维码收款
    LIST_PAGE,      // 动账单列表页
    /**
     * Returned for empty input and whenever no keyword group reaches its threshold or picks a
     * direction.
     */
    UNKNOWN
  }

  /**
   * Finer than the page type: the first six codes come from keywords in the text and override the
   * page-type mapping. Only the repayment and medical codes change amount extraction, and the
   * code's name is passed to Flutter.
   */
  private enum class SceneCode {
    HUABEI_REPAY,
    CREDIT_REPAY,
    MEDICAL_INSURANCE,
    EARNINGS,
    METRO,
    BUS,
    REFUND,
    TRANSFER_OUT,
    TRANSFER_IN,
    RED_PACKET_OUT,
    RED_PACKET_IN,
    RECEIPT,
    PAYMENT,
    UNKNOWN
  }

  /**
   * amount is a two-decimal string without a sign from every producer in this object.
   * topCandidates holds at most three formatted entries for logging and the prompt.
   */
  data class MoneyHit(
    val amount: String,
    val score: Int,
    val conflict: Boolean,
    val reason: String,
    val ctx: String,
    val topCandidates: List<String>
  )

  /**
   * allLines is the filtered OCR output, billLines is its prefix before the first trailing
   * section, and coreLines is a window around the last transaction keyword. Each detectText field
   * is the matching list joined with newlines.
   */
  private data class OcrPack(
    val raw: String,
    val allLines: List<String>,
    val billLines: List<String>,
    val coreLines: List<String>,
    val detectTextAll: String,
    val detectTextBill: String,
    val detectTextCore: String
  )

  /**
   * Collects the classified fields into one value, which is read only by buildAiContent.
   */
  private data class BillSemantic(
    val pageType: BillPageType,
    val sceneCode: SceneCode,
    val direction: String?,
    val amount: String?,
    val counterparty: String?,
    val merchant: String?,
    val remarkHint: String?,
    val paymentMethod: String?,
    val summaryText: String,
    val remarkText: String
  )

  /**
   * Full-width dots and commas become ASCII before any regex runs, so the amount patterns, which
   * accept only ASCII separators, can match numbers OCR printed in full width.
   */
  private fun buildOcrPack(text: String): OcrPack {
    // 统一全角符号与空白
    val normalized = text
      .replace('．', '.')
      .replace('，', ',')
      .replace('\u00A0', ' ')
      .replace(Regex("[ \\t]+"), " ")
      .trim()

    /**
     * Lines are trimmed, inner whitespace is collapsed and full-width colons become ASCII, then
     * empty lines are dropped.
     */
    val sanitized = normalized.split("\n").map { sanitizeLine(it) }.filter { it.isNotEmpty() }

    // 单独一行的金额并入上一行
    val merged = mutableListOf<String>()
    /**
     * A line that holds only an amount is appended to the line before it, so it shares a line with
     * its label. For example, 实付款 followed by ¥25.80 becomes 实付款 ¥25.80. An amount on the first
     * line stays alone because nothing precedes it.
     */
    val amountOnly = Regex("^[¥￥]?\\s*-?\\d{1,8}([,]\\d{3})*(\\.\\d{1,2})?$")
    for (line in sanitized) {
      if (amountOnly.matches(line) && merged.isNotEmpty() && line.count { it == '.' } < 2) {
        merged[merged.lastIndex] = (merged.last() + " " + line).trim()
        continue
      }
      merged.add(line)
    }

    // 纯操作按钮行
    val actionRe = Regex("^(查看详情|查看详信|去领取|更多|展开|收起|返回|首页|立即领取|点击查看详情).*$")

    /**
     * Lines shorter than two characters, action buttons, order-number lines and UI noise are
     * removed. distinct then keeps only the first copy of any repeated line.
     */
    val allLines = merged
      .filter { it.length >= 2 }
      .filter { !actionRe.matches(it) }
      .filter { !isOrderGarbage(it) }
      .filter { !isMostlyUiNoise(it) }
      .distinct()
    val billLines = cropCurrentBillLines(allLines)
    val coreLines = focusCoreLines(billLines)

    return OcrPack(
      raw = normalized,
      allLines = allLines,
      billLines = billLines,
      coreLines = coreLines,
      detectTextAll = allLines.joinToString("\n"),
      detectTextBill = billLines.joinToString("\n"),
      detectTextCore = coreLines.joinToString("\n")
    )
  }

  /**
   * Keeps every line before the first one that contains a stop keyword. If the very first line
   * stops the scan, the result is empty and the input is returned unchanged instead.
   */
  private fun cropCurrentBillLines(lines: List<String>): List<String> {
    if (lines.isEmpty()) return lines

    // 遇到这些区块即视为当前账单内容结束
    val stopKws = listOf(
      "账单管理", "账单分类", "标签", "计入收支", "点击写备注",
      "对此订单有疑问", "为您推荐", "推荐服务", "支付奖励", "开通记账本",
      "去看看分析吧", "最近的花费趋势", "自动生成标签统计报告"
    )

    val result = mutableListOf<String>()
    for (line in lines) {
      if (stopKws.any { line.contains(it) }) break
      result.add(line)
    }
    return if (result.isNotEmpty()) result else lines
  }

  /**
   * The first matching rule wins, so a 花呗 repayment beats the credit rule, and every keyword rule
   * beats the page type. Otherwise the code mirrors the page type, with LIST_PAGE and UNKNOWN both
   * mapping to UNKNOWN.
   */
  private fun detectSceneCode(lines: List<String>, pageType: BillPageType): SceneCode {
    val text = lines.joinToString("\n")

    if (text.contains("花呗") && (text.contains("还款成功") || text.contains("还款到") || text.contains("本次还款"))) {
      return SceneCode.HUABEI_REPAY
    }
    // Here the bare word 还款 is enough, so any text naming 信用卡 and mentioning repayment counts as a
    // credit repayment.
    if ((text.contains("信用卡") || text.contains("信用借还")) &&
      (text.contains("还款成功") || text.contains("还款") || text.contains("本次还款"))) {
      return SceneCode.CREDIT_REPAY
    }
    if (text.contains("医保支付") || text.contains("不含自费")) return SceneCode.MEDICAL_INSURANCE
    if (text.contains("收益") || text.contains("利息") || text.contains("余额宝收益") || text.contains("零钱通收益")) {
      return SceneCode.EARNINGS
    }
    if (text.contains("地铁") || text.contains("乘车") || text.contains("地铁码")) return SceneCode.METRO
    if (text.contains("公交")) return SceneCode.BUS

    return when (pageType) {
      BillPageType.REFUND -> SceneCode.REFUND
      BillPageType.TRANSFER_OUT -> SceneCode.TRANSFER_OUT
      BillPageType.TRANSFER_IN -> SceneCode.TRANSFER_IN
      BillPageType.RED_PACKET_OUT -> SceneCode.RED_PACKET_OUT
      BillPageType.RED_PACKET_IN -> SceneCode.RED_PACKET_IN
      BillPageType.RECEIPT -> SceneCode.RECEIPT
      BillPageType.PAYMENT -> SceneCode.PAYMENT
      BillPageType.LIST_PAGE, BillPageType.UNKNOWN -> SceneCode.UNKNOWN
    }
  }

  private fun sanitizeLine(line: String): String {
    return line
      .trim()
      .replace(Regex("\\s+"), " ")
      .replace("：", ":")
      .trim()
  }

  /**
   * A line is dropped for containing an order-number label, for being ten or more digits
   * optionally followed by one more digit group, or for being at least 12 characters with a digit
   * share of 0.75 or more. For example, 9 digits in a 12-character line give exactly 0.75.
   */
  private fun isOrderGarbage(line: String): Boolean {
    val kws = listOf("订单号", "商家订单号", "交易号", "流水号", "参考号", "编号")
    if (kws.any { line.contains(it) }) return true

    // 纯长串数字（常见订单号/二维码来源编码）
    val digitsOnly = Regex("^\\d{10,}(\\s+\\d+)?$")
    if (digitsOnly.matches(line)) return true

    // 数字占比过高的长行
    val digitCount = line.count { it.isDigit() }
    val ratio = if (line.isNotEmpty()) digitCount.toDouble() / line.length.toDouble() else 0.0
    if (line.length >= 12 && ratio >= 0.75) return true

    return false
  }

  /**
   * A line that contains a UI word is dropped unless it also looks like money or names a
   * transaction. Lines without any UI word are always kept here.
   */
  private fun isMostlyUiNoise(line: String): Boolean {
    val ui = listOf(
      "账单管理", "账单分类", "标签", "计入收支", "点击写备注",
      "全部账单", "请选择", "支付奖励", "开通记账本", "月统计",
      "本月支出", "较上月", "分享", "复制", "完成",
      "继续付款", "重新发起", "联系客服"
    )

    // UI 词命中但又几乎不含金额信息，视为噪声
    if (ui.any { line.contains(it) }) {
      // Money means a currency sign followed by a digit, or a bare number with one or two decimals
      // at the start of the line or after a space.
      val hasMoney = Regex("[¥￥]\\s*-?\\d|(^|\\s)-?\\d+\\.\\d{1,2}\\b").containsMatchIn(line)
      // 但如果包含关键交易词，也别误删
      val keepHint = line.contains("交易成功") || line.contains("付款成功") || line.contains("退款成功") || line.contains("收款") || line.contains("红包") || line.contains("转账")
      if (!hasMoney && !keepHint) return true
    }
    return false
  }

  /**
   * Picks an anchor line: the last line with a strong transaction keyword, or failing that the
   * last line that looks like money. It keeps 18 lines on each side, removes statistics lines that
   * carry no transaction word, and keeps the unfiltered window if fewer than 6 lines survive.
   */
  private fun focusCoreLines(lines: List<String>): List<String> {
    if (lines.isEmpty()) return lines

    val strongKws = listOf(
      "交易成功", "付款成功", "扣款成功", "支付成功", "自动扣款成功",
      "转账给", "向你转账", "已收款", "待收款", "转账说明",
      "红包", "已领取", "收到红包", "发红包",
      "退款", "退款成功", "退款金额", "原路退回",
      "收款到账", "收款金额", "二维码收款", "收钱码收款", "收款方全称",
      "付款方式", "支付时间", "账单详情", "商户", "商品说明", "备注",
      "还款成功", "本次还款", "还款金额", "本期应还"
    )

    val amountRe = Regex("[¥￥]\\s*-?\\d|(^|\\s)-?\\d+\\.\\d{1,2}\\b|\\b\\d+\\.\\d{1,2}\\b")

    // 找强关键词（其次金额）最后出现的位置作为锚点，然后取锚点前后各 18 行
    var anchorIdx = -1
    // The search runs from the end, so when a keyword appears several times the lowest occurrence
    // on screen anchors the window.
    for (i in lines.indices.reversed()) {
      val line = lines[i]
      if (strongKws.any { line.contains(it) }) {
        anchorIdx = i
        break
      }
    }
    if (anchorIdx == -1) {
      for (i in lines.indices.reversed()) {
        if (amountRe.containsMatchIn(lines[i])) {
          anchorIdx = i
          break
        }
      }
    }
    // With no anchor at all, the last 25 lines (or fewer) are used.
    if (anchorIdx == -1) {
      return lines.takeLast(minOf(25, lines.size))
    }

    // The window spans anchorIdx-18 through anchorIdx+18 inclusive, clipped to the list. An anchor
    // at index 5 in 50 lines gives indices 0 to 23.
    val start = max(0, anchorIdx - 18)
    val end = minOf(lines.size, anchorIdx + 19)
    val windowed = lines.subList(start, end)

    // 再过滤掉“明显 UI 标签攒在一起”的段落（比如月统计/本月/较上月等）
    val badCluster = listOf("本月支出", "月统计", "统计支出", "较上月", "本月", "上月", "奖励", "积分", "贴纸")
    val filtered = windowed.filter { line ->
      if (badCluster.any { line.contains(it) }) {
        // 除非它本身带交易含义，否则丢弃
        val interesting = line.contains("付款") || line.contains("交易") || line.contains("退款") || line.contains("收款") || line.contains("红包") || line.contains("转账") || line.contains("还款")
        interesting
      } else true
    }

    return if (filtered.size >= 6) filtered else windowed
  }



  // ---- helpers: field extraction (colon segmented fields) ----
  private fun isFieldLabelLine(line: String): Boolean {
    // A line counts as a label only when, once colons are removed, it equals a label exactly.
    // 付款方式: is a label, but 付款方式 零钱 is not.
    val t = line.trim().replace("：", "").replace(":", "")
    val labels = listOf(
      "支付时间", "付款方式", "商品说明", "备注", "说明",
      "收款方", "收款方全称", "付款方", "商户", "商户全称",
      "订单号", "交易号", "分类", "标签",
      "本次还款", "还款金额", "本期应还"
    )
    return labels.any { t == it }
  }

  /**
   * Removes colons anywhere and the > arrow glyph, then trims, so 零钱 > becomes 零钱.
   */
  private fun cleanFieldValue(s: String): String {
    var t = s
    t = t.replace("：", "").replace(":", "")
    t = t.replace(">", "")
    return t.trim()
  }

  /**
   * Rejects blank values, values that are themselves labels, and a few navigation words that
   * compare equal as whole strings.
   */
  private fun isValidFieldValue(s: String): Boolean {
    if (s.isBlank()) return false
    if (isFieldLabelLine(s)) return false
    val bad = setOf("更多", "请选择", "全部账单")
    if (bad.any { s == it }) return false
    return true
  }

  /**
   * Lines are scanned top to bottom, trying the labels in list order on each line, and a line
   * matches when it starts with a label. The remainder of the line is used when valid, otherwise
   * the next line. Because of startsWith, longer labels must come first: 商户全称 is listed before 商户
   * so its prefix is not read as a value.
   */
  private fun extractFieldValue(lines: List<String>, labels: List<String>): String? {
    for (i in lines.indices) {
      val line = lines[i]
      for (label in labels) {
        val hit = (line == label || line.startsWith(label))
        if (!hit) continue
        val inlineRaw = line.removePrefix(label)
        val inline = cleanFieldValue(inlineRaw)
        if (isValidFieldValue(inline)) return inline
        // The next line is cleaned and validated too, so a label that is followed directly by
        // another label such as 支付时间 yields nothing for that label.
        val next = lines.getOrNull(i + 1)?.let { cleanFieldValue(it) }
        if (!next.isNullOrBlank() && isValidFieldValue(next)) return next
      }
    }
    return null
  }

/**
 * Checks for a list page first, then counts keywords per group and tests the groups in a fixed
 * priority: refund, red packet, payment, collection-code payment, transfer, receipt. A group that
 * reaches its count but has no direction marker falls through to the next test.
 */
private fun detectPageType(lines: List<String>): BillPageType {
    if (lines.isEmpty()) return BillPageType.UNKNOWN

    // 先排除：动账单列表页（不识别、不入账，只提示）
    if (isLikelyListPage(lines)) return BillPageType.LIST_PAGE

    val text = lines.joinToString("\n")

    // 统计各类候选关键词命中数
    val scorePayment = countKeywords(text,
      "付款成功", "支付成功", "扣款成功", "交易成功", "付款方式", "商品说明", "商户", "支付时间", "自动扣款成功", "自动扣款", "免密支付"
    )
    val scoreTransfer = countKeywords(text,
      "转账", "转账给", "向你转账", "待收款", "已收款", "转账说明"
    )
    val scoreRedPacket = countKeywords(text,
      "红包", "恭喜发财", "拼手气", "红包金额", "已领取", "收到红包", "发红包"
    )
    val scoreRefund = countKeywords(text,
      "退款", "退款成功", "退回", "原路退回", "退款金额", "已退回"
    )
    val scoreReceipt = countKeywords(text,
      "收款", "收款到账", "二维码收款", "已收钱", "收款金额", "存入零钱", "收款成功"
    )

    // 向“收钱码收款”付款的页面（带收款方信息）
    val scoreCollectCode = countKeywords(text,
      "收钱码收款", "收款方全称", "个人", "付款方式"
    )

    // 判断优先级：退款 > 红包动作 > 商家支付 > 转账动作（发起>收到）> 收款 > UNKNOWN
    if (scoreRefund >= 2) return BillPageType.REFUND

    // Two or more red-packet words without any in or out marker fall through, for example to
    // PAYMENT.
    if (scoreRedPacket >= 2) {
      // 发 vs 收
      if (text.contains("收到红包") || text.contains("来自") || text.contains("已领取")) return BillPageType.RED_PACKET_IN
      if (text.contains("发红包") || text.contains("红包已发出")) return BillPageType.RED_PACKET_OUT
    }

    // A payment page needs three distinct payment words. 付款方式 also counts toward the
    // collection-code score below.
    if (scorePayment >= 3) return BillPageType.PAYMENT

    // A successful payment into someone's collection code is classed as TRANSFER_OUT, which then
    // requires a counterparty before automatic adding.
    if (scoreCollectCode >= 2) {
      if (text.contains("交易成功") || text.contains("付款成功") || text.contains("支付成功")) return BillPageType.TRANSFER_OUT
    }

    // 转账：出 vs 入
    if (scoreTransfer >= 2) {
      if (text.contains("转账给") || text.contains("朋友收款后可退还")) return BillPageType.TRANSFER_OUT
      if (text.contains("向你转账") || text.contains("已收款") || text.contains("收款成功")) return BillPageType.TRANSFER_IN
    }

    if (scoreReceipt >= 2) return BillPageType.RECEIPT

    return BillPageType.UNKNOWN
  }

  /**
   * Counts how many listed keywords appear, not how often each appears. Overlaps count separately:
   * text containing 退款成功 matches both 退款 and 退款成功, which already meets the refund threshold of 2.
   */
  private fun countKeywords(text: String, vararg kws: String): Int {
    var c = 0
    for (k in kws) if (text.contains(k)) c++
    return c
  }

  /**
   * Without any detail field such as 付款方式, a page counts as a list when it has at least two
   * decimal amounts, or at least two lines showing a clock time, or at least two list words. A
   * page with any field hint is never a list page.
   */
  private fun isLikelyListPage(lines: List<String>): Boolean {
    if (lines.isEmpty()) return false
    val text = lines.joinToString("\n")

    // The decimal group in this pattern is not optional, so 12.50 counts and a bare 12 does not.
    val moneyLike = lines.sumOf { Regex("[¥￥]?\\s*-?\\d+(?:\\.\\d{1,2})").findAll(it).count() }
    val hasFieldHints = listOf("付款方式", "支付时间", "订单号", "商家订单号", "交易号", "商品说明", "收款方全称").any { text.contains(it) }
    val listKw = listOf("全部账单", "账单", "最近交易", "本月", "今日", "昨日", "更多账单", "账单管理")
    val hasListHints = listKw.count { text.contains(it) } >= 2

    val timeLike = Regex("\\b\\d{1,2}:\\d{2}(:\\d{2})?\\b")
    val timeCount = lines.count { timeLike.containsMatchIn(it) }

    // 列表页：多条金额/多条时间，但缺少明显“详情字段集合”
    return !hasFieldHints && (moneyLike >= 2 || timeCount >= 2 || hasListHints)
  }

    private fun extractAmountConservative(text: String, pageType: BillPageType): MoneyHit? {
    val t = text.trim()
    if (t.isEmpty()) return null

    // The joined text is split back into lines, so the line indices used for distance scoring
    // refer to the chosen pack text.
    val lines = t.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    // 强关键词（按页面类型定制）
    val strongKw: List<String> = when (pageType) {
      BillPageType.PAYMENT -> listOf("实付", "实际支付", "支付金额", "付款金额", "应付", "扣款", "支付", "付款", "交易成功", "付款成功", "支付成功", "扣款成功", "自动扣款成功")
      BillPageType.REFUND -> listOf("退款金额", "退款成功", "已退回", "退回", "原路退回")
      BillPageType.RECEIPT -> listOf("收款金额", "收款到账", "已收钱", "存入零钱", "二维码收款")
      BillPageType.TRANSFER_OUT -> listOf("转账金额", "转账给", "转账", "待收款", "朋友收款后可退还", "收钱码收款", "收款方全称")
      BillPageType.TRANSFER_IN -> listOf("向你转账", "已收款", "收款成功", "转账金额", "转账")
      BillPageType.RED_PACKET_OUT -> listOf("红包金额", "发红包", "红包已发出")
      BillPageType.RED_PACKET_IN -> listOf("收到红包", "红包金额", "已领取", "来自")
      BillPageType.LIST_PAGE, BillPageType.UNKNOWN -> listOf("金额", "支付", "转账", "红包", "收款", "退款")
    }

    // 弱关键词（同行加分）
    val weakKw: List<String> = when (pageType) {
      BillPageType.PAYMENT -> listOf("合计", "总计", "金额", "实付款", "付款", "支付")
      BillPageType.REFUND -> listOf("金额", "退款", "到账")
      BillPageType.RECEIPT -> listOf("金额", "收款", "到账")
      BillPageType.TRANSFER_OUT, BillPageType.TRANSFER_IN -> listOf("金额", "转账", "付款")
      BillPageType.RED_PACKET_OUT, BillPageType.RED_PACKET_IN -> listOf("金额", "红包")
      BillPageType.LIST_PAGE, BillPageType.UNKNOWN -> listOf("合计", "总计", "金额")
    }

    // 强负面词：大幅降权
    val badKw = listOf(
      "订单号", "单号", "交易号", "商户号", "参考号", "流水号", "编号",
      "余额", "可用", "剩余", "账户余额", "本次余额",
      "积分", "会员", "优惠", "立减", "优惠券", "券", "折扣", "已优惠", "减免", "抵扣",
      "原支付金额", "原订单金额", "最低还款", "手续费", "剩余待还", "可用额度"
    )

    // 统计/汇总区：强负面
    val statKw = listOf("本月支出", "月统计", "统计支出", "较上月", "本月", "上月", "累计", "总支出", "总收入")

    // 日期/时间
    val dateRe = Regex("\\b20\\d{2}[./-]\\d{1,2}[./-]\\d{1,2}\\b")
    val timeRe = Regex("\\b\\d{1,2}:\\d{2}(:\\d{2})?\\b")

    // v keeps the sign used for sorting, fmt is the absolute value with two decimals, and idx is
    // the line the candidate came from.
    data class Cand(
      val v: Double,
      val fmt: String,
      val score: Int,
      val reason: String,
      val ctx: String,
      val idx: Int
    )

    // One figure can match more than one pattern, for example a number after a space is seen by
    // the bare pattern as well as by the currency pattern when both fit. Each match becomes its
    // own candidate, and the conflict test ignores equal values.
    val moneyRes: List<Regex> = listOf(
      // ￥ 1234.56 / ¥88.00 / ￥1,234.56
      Regex("[¥￥]\\s*(-?[0-9]{1,8}(?:,[0-9]{3})*(?:[.][0-9]{1,2})?)"),
      // RMB 88.00（可能是 RMB88.00）
      Regex("RMB\\s*(-?[0-9]{1,8}(?:,[0-9]{3})*(?:[.][0-9]{1,2})?)", RegexOption.IGNORE_CASE),
      // 裸数字 + 2位小数（允许带负号）
      Regex("(^|\\s)(-?[0-9]{1,8}(?:,[0-9]{3})*[.][0-9]{1,2})(\\s|$)")
    )

    fun containsAny(s: String, kws: List<String>): Boolean = kws.any { s.contains(it) }

    // 强关键词所在行 idx（用于距离打分）
    val strongIdx = mutableListOf<Int>()
    for (i in lines.indices) {
      if (containsAny(lines[i], strongKw)) strongIdx.add(i)
    }

    // Returns the smallest line distance to any strong-keyword line, or Int.MAX_VALUE when there
    // is none, which earns no proximity bonus.
    fun nearestStrongDistance(idx: Int): Int {
      if (strongIdx.isEmpty()) return Int.MAX_VALUE
      var best = Int.MAX_VALUE
      for (j in strongIdx) {
        val d = kotlin.math.abs(j - idx)
        if (d < best) best = d
        if (best == 0) break
      }
      return best
    }

    // 是否存在强金额关键词（用于是否允许“无强符号金额兜底”）
    val hasStrongMoneyKw = lines.any { containsAny(it, strongKw) }

    val cands = mutableListOf<Cand>()

    for (i in lines.indices) {
      val line = lines[i]
      if (line.isEmpty()) continue

      for (re in moneyRes) {
        for (m in re.findAll(line)) {
          // The first two patterns capture the number in group 1. In the bare pattern group 1 is
          // only the leading boundary and is blank, so group 2 is used instead.
          val raw = m.groupValues.getOrNull(1)?.takeIf { it.isNotBlank() } ?: m.groupValues.getOrNull(2) ?: m.value

          val norm = normalizeMoney(raw) ?: continue
          val amount = norm.toDoubleOrNull() ?: continue
          // Amounts below 0.01 or above 200000 in absolute value are never candidates.
          if (kotlin.math.abs(amount) < 0.01) continue
          if (kotlin.math.abs(amount) > 200000.0) continue

          var score = 0
          val reasons = mutableListOf<String>()

          // 1) 强关键词同行
          if (containsAny(line, strongKw)) {
            // Worked example on a PAYMENT page with the line 实付款 ¥25.80: the strong keyword 实付
            // gives +90 and the weak keyword 实付款 gives +20. Distance 0 adds nothing, the fallback
            // block is skipped because strong keywords exist, the sign gives +10 and the two
            // decimals +6, for a total of 126.
            score += 90
            reasons.add("strong_same_line")
          }

          // 2) 弱关键词同行加分 + 与强关键词行的距离加分
          if (containsAny(line, weakKw)) {
            score += 20
            reasons.add("weak_same_line")
          }

          val d = nearestStrongDistance(i)
          // Proximity bonuses fall from 85 to 35 over 1 to 4 lines. Distance 0 gets only the
          // same-line strong bonus.
          if (d == 1) { score += 85; reasons.add("strong_near_1") }
          else if (d == 2) { score += 70; reasons.add("strong_near_2") }
          else if (d == 3) { score += 55; reasons.add("strong_near_3") }
          else if (d == 4) { score += 35; reasons.add("strong_near_4") }

          // 3) 无强关键词兜底（仅在不存在强金额关键词时启用）
          if (!hasStrongMoneyKw) {
            // This block runs only when no line has a strong keyword, and it can add at most 66
            // points (28+12+8+8+10).
            if (m.value.contains("¥") || m.value.contains("￥") || m.value.contains("RMB", ignoreCase = true)) { score += 28; reasons.add("no_strong_sign") }
            if (m.value.contains('.') && (m.value.substringAfter('.').length == 2)) { score += 12; reasons.add("no_strong_2dp") }
            if (line.length <= 20) { score += 8; reasons.add("short_line") }
            if (!dateRe.containsMatchIn(line) && !timeRe.containsMatchIn(line)) { score += 8; reasons.add("not_time") }

            // 不含负面词加分
            if (!containsAny(line, badKw)) { score += 10; reasons.add("not_bad") }
          }

          // 4) 负面 / 强度负面
          if (containsAny(line, statKw)) { score -= 120; reasons.add("stats") }
          // One bad word costs 140, which outweighs the 90 for a strong keyword on the same line.
          if (containsAny(line, badKw)) { score -= 140; reasons.add("bad") }
          // A date or a clock time such as 12:30 on the line costs 80, whatever the line's other
          // keywords.
          if (dateRe.containsMatchIn(line) || timeRe.containsMatchIn(line)) { score -= 80; reasons.add("date_time") }

          // 5) 其他微调
          if (m.value.contains("¥") || m.value.contains("￥") || m.value.contains("RMB", ignoreCase = true)) { score += 10; reasons.add("sign") }
          // m.value contains the minus only when the pattern captured it, so the sign is rewarded
          // even though fmt drops it.
          if (m.value.contains('-')) { score += 10; reasons.add("minus") }
          if (m.value.contains('.') && (m.value.substringAfter('.').length == 2)) { score += 6; reasons.add("2dp") }

          // 长行中的裸数字：谨慎降权
          if (m.value.trim().matches(Regex("^\\d+\\.\\d{1,2}$")) && line.length > 30) {
            // m.value of the bare pattern includes its surrounding whitespace, hence the trim
            // before the check. Only bare numbers in lines longer than 30 characters lose the 12
            // points.
            score -= 12
            reasons.add("long_ctx_bare_num")
          }

          // 上下文：取同行 160 字符
          val ctx = line.take(160)

          // fmt uses the absolute value, so returned amounts never carry a sign.
          cands.add(
            Cand(
              v = amount,
              fmt = String.format(Locale.US, "%.2f", kotlin.math.abs(amount)),
              score = score,
              reason = reasons.joinToString("+"),
              ctx = ctx,
              idx = i
            )
          )
        }
      }
    }

    if (cands.isEmpty()) return null

    // 分数高优先；同分 v 大优先
    val sorted = cands.sortedWith(compareByDescending<Cand> { it.score }.thenByDescending { it.v })
    // Ties in score go to the larger signed value.
    val best = sorted.first()

    val second = sorted.getOrNull(1)
    // Two different amounts scored within CONFLICT_DELTA_SCORE of each other conflict. 126 against
    // 100 differ by 26, so the hit is flagged and cannot auto-add. The same value, signed or not,
    // differs by less than 0.009 and never conflicts.
    val conflict = (second != null && (best.score - second.score) < CONFLICT_DELTA_SCORE && kotlin.math.abs(kotlin.math.abs(best.v) - kotlin.math.abs(second.v)) > 0.009)

    val top3 = sorted.take(3).map { "${it.fmt} (s=${it.score}) line=${it.idx} ctx=${it.ctx}" }

    // A best score below 40 returns null, so the conflict result is discarded in that case.
    if (best.score < MIN_SHOW_THRESHOLD) return null

    Log.d(TAG, "extractAmountConservative pageType=$pageType best=${best.fmt} score=${best.score} reason=${best.reason} conflict=$conflict ctx=${best.ctx}")

    return MoneyHit(
      amount = best.fmt,
      score = best.score,
      conflict = conflict,
      reason = best.reason,
      ctx = best.ctx,
      topCandidates = top3
    )
  }

/**
 * Returns a two-decimal string, negative when the input starts with -, or null for zero,
 * non-numeric or multi-dot input. Examples: 1,234.56 → 1234.56, 1,234 → 1234.00, -5 → -5.00,
 * 12,50 → 12.50, 0.00 → null.
 */
private fun normalizeMoney(raw: String): String? {
    // 清洗币种与空白
    val cleaned = raw
      .trim()
      .replace("¥", "")
      .replace("￥", "")
      .replace(" ", "")

    // The sign is taken off before separator handling and put back after the number is parsed.
    val neg = cleaned.startsWith("-")
    val s0 = if (neg) cleaned.removePrefix("-") else cleaned

    // 无小数点且最后一个逗号后只有一两位时把它当作小数点；否则移除千分位逗号
    val s1 = if (s0.contains(',') && !s0.contains('.')) {
      val lastComma = s0.lastIndexOf(',')
      // The last comma counts as a decimal point only when one or two digits follow it and at
      // least one digit precedes it. For 1,234 the length is 5 and the comma sits at index 1,
      // outside 2..3, so it is treated as a thousands separator.
      if (lastComma in maxOf(1, s0.length - 3)..(s0.length - 2)) {
        s0.substring(0, lastComma).replace(",", "") + "." + s0.substring(lastComma + 1)
      } else {
        s0.replace(",", "")
      }
    } else {
      s0.replace(",", "")
    }

    // 拒绝 111.11.11
    if (s1.count { it == '.' } >= 2) return null

    // 提取整数部分与最多两位小数
    val m = Regex("^([0-9]+)(\\.[0-9]{1,2})?" ).find(s1) ?: return null
    // Only the leading digits and at most two decimals are kept, so trailing text after the number
    // is ignored.
    val intPart = m.groupValues.getOrNull(1).orEmpty()
    val decPart = m.groupValues.getOrNull(2).orEmpty()
    val numStr = intPart + decPart

    val d = numStr.toDoubleOrNull() ?: return null
    // Zero, and anything that fails to parse, yields null, which callers treat as no candidate.
    if (d <= 0) return null

    val signedD = if (neg) -d else d
    return String.format(Locale.US, "%.2f", signedD)
  }

  /**
   * Only 支出 yields a negative value, and 0.00 stays unsigned even then. 收入 and a null direction
   * give the bare amount, and a blank amount gives null.
   */
  private fun signedAmountForDirection(amount: String?, direction: String?): String? {
    val a = amount?.trim().orEmpty()
    if (a.isEmpty()) return null

    val base = a.replace("+", "").replace("-", "")
    if (direction == "支出" && base != "0.00") return "-$base"
    return base
  }

  /**
   * Formats the current device time, not a time read from the screenshot.
   */
  private fun nowPayTimeText(): String {
    val fmt = SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA)
    return fmt.format(Date())
  }

  /**
   * Scans lines top to bottom and tries, on each line, the payee full name, the payee, the payer,
   * the transfer phrases on transfer pages, then 来自 on red-packet and receipt pages. The first
   * valid name wins, taken from the same line or from the next line.
   */
  private fun extractCounterparty(allLines: List<String>, pageType: BillPageType): String? {
    // 关键词字段：收款方 / 收款方全称 / 转账给 等
    val badSet = mutableSetOf<String>(
      "账单详情","账单详","支付时间","付款方式","商品说明","订单号","商家订单号","交易成功","付款成功","支付成功","扣款成功","收款金额","退款金额","红包金额","转账金额","全部账单","账单管理","点击写备注","标签","备注","服务推荐","更多","请选择","全部账单"
    )

    // A name must be 2 to 40 characters and contain none of the bad words. It is rejected when it
    // is only digits, a time, starts with a date, contains a currency sign, or is itself a label
    // line.
    fun validName(v: String): Boolean {
      if (v.isBlank()) return false
      val t = v.trim()
      if (t.length < 2 || t.length >= 41) return false
      if (badSet.any { t.contains(it) }) return false
      if (Regex("^\\d+$").matches(t)) return false
      if (Regex("^\\d{1,2}:\\d{2}(:\\d{2})?$").matches(t)) return false
      if (Regex("^20\\d{2}[-/.]\\d{1,2}[-/.]\\d{1,2}").containsMatchIn(t)) return false
      if (t.contains("¥") || t.contains("￥")) return false
      if (t == "余额宝" || t == "余额宝>"  || t == "收钱码收款") return false
      if (t.contains("账单详")) return false
      return !isFieldLabelLine(t)
    }

    for (i in allLines.indices) {
      val line = allLines[i]

      // 1) 收款方 / 收款方全称（同一行或下一行）
      if (line.contains("收款方全称")) {
        val inline = cleanCounterparty(line.substringAfter("收款方全称"))
        if (validName(inline)) return inline
        val next = allLines.getOrNull(i + 1)?.let { cleanCounterparty(it) }
        if (!next.isNullOrBlank() && validName(next)) return next
      }
      if (line.contains("收款方")) {
        val inline = cleanCounterparty(line.substringAfter("收款方"))
        if (validName(inline)) return inline
        val next = allLines.getOrNull(i + 1)?.let { cleanCounterparty(it) }
        if (!next.isNullOrBlank() && validName(next)) return next
      }

      // 付款方：作为辅助候选（优先低于收款方）
      if (line.contains("付款方") && !line.contains("付款方式")) {
        val inline = cleanCounterparty(line.substringAfter("付款方"))
        if (validName(inline)) return inline
        val next = allLines.getOrNull(i + 1)?.let { cleanCounterparty(it) }
        if (!next.isNullOrBlank() && validName(next)) return next
      }

      // 2) 转账场景：转账给 / 向你转账
      if (pageType == BillPageType.TRANSFER_OUT || pageType == BillPageType.TRANSFER_IN) {
        if (line.contains("转账给")) {
          val name = cleanCounterparty(line.substringAfter("转账给"))
          if (validName(name)) return name
        }
        if (line.contains("向你转账")) {
          // For incoming transfers the name comes before the phrase, so substringBefore is used.
          val name = cleanCounterparty(line.substringBefore("向你转账"))
          if (validName(name)) return name
        }
      }

      // 3) 红包 / 收款兜底：来自XXX
      if ((pageType == BillPageType.RED_PACKET_IN || pageType == BillPageType.RED_PACKET_OUT || pageType == BillPageType.RECEIPT) &&
        line.contains("来自")) {
        val name = cleanCounterparty(line.substringAfter("来自"))
        if (validName(name)) return name
      }
    }

    return null
  }

  /**
   * Removes every label word and arrow wherever it occurs, not only as a prefix, so 收款方: 某商店 >
   * becomes 某商店.
   */
  private fun cleanCounterparty(s: String): String {
    return s
      .replace("收款方全称", "")
      .replace("收款方", "")
      .replace("付款方", "")
      .replace("转账给", "")
      .replace("向你转账", "")
      .replace("来自", "")
      .replace("商户全称", "")
      .replace("商户", "")
      .replace("：", "")
      .replace(":", "")
      .replace(">", "")
      .trim()
  }

  /**
   * Only PAYMENT, REFUND and UNKNOWN pages get a merchant. A labelled 商户 field is tried first,
   * then the first line that looks like a name, replaced by a later line that names a known
   * platform or contains a parenthesis.
   */
  private fun extractMerchant(allLines: List<String>, pageType: BillPageType): String? {
    // 仅对支付/退款/未知类型取商户；转账以交易对象为主
    if (pageType != BillPageType.PAYMENT && pageType != BillPageType.REFUND && pageType != BillPageType.UNKNOWN) return null

    val blacklist = listOf(
      "账单详情","账单详","支付时间","付款方式","商品说明","支付奖励","账单管理","账单分类","标签","计入收支","备注","点击写备注",
      "全部账单","请选择","订单号","商家订单号","收款金额","退款金额","服务推荐","更多","开通记账本","教育培训","全部账单",
      "收钱码收款","禁止","保护个人敏感","敏感信息"
    )
    val timeLike = Regex("^\\d{1,2}:\\d{2}(:\\d{2})?$")

    fun looksLikeName(v: String): Boolean {
      val t = v.trim()
      if (t.length < 2 || t.length >= 41) return false
      if (timeLike.matches(t)) return false
      if (blacklist.any { t.contains(it) }) return false
      if (isFieldLabelLine(t)) return false
      if (Regex("^\\d+$").matches(t)) return false
      // Rejects any text that has a number starting with 20 at a word boundary, which also
      // excludes years.
      if (Regex("\\b20\\d{2}").containsMatchIn(t)) return false
      if (t.contains("¥") || t.contains("￥")) return false
      if (Regex("\\b-?\\d+\\.\\d{1,2}\\b").containsMatchIn(t)) return false
      if (t.contains("账单详")) return false
      if (t.contains("交易成功") || t.contains("自动扣款成功")) return false
      if (t.contains("余额宝") || t.contains("花呗")) return false
      return true
    }

    // 1) 优先：商户 / 商户全称
    val merchant = extractFieldValue(allLines, listOf("商户全称", "商户"))
    if (!merchant.isNullOrBlank() && looksLikeName(merchant)) return merchant

    // 2) 其次：逐行查找像商户名的行
    var best: String? = null
    // The first acceptable line is kept as a fallback, and a line with a platform name or an
    // opening parenthesis replaces it and ends the scan.
    for (line in allLines) {
      if (!looksLikeName(line)) continue
      // 尽量优先拿到带括号/平台名的（盒马、淘宝、闪购等）
      if (line.contains("盒马") || line.contains("淘宝") || line.contains("闪购") ||
        line.contains("闲鱼") || line.contains("美团") || line.contains("饿了么") ||
        line.contains("(")) {
        best = line
        break
      }
      if (best == null) best = line
    }
    return best
  }

  /**
   * Reads the 付款方式 field and reduces it to the first common method name in list order. Otherwise
   * the cleaned value is kept if it has at most 20 characters. The last resort is the first line
   * that mentions a common method.
   */
  private fun extractPaymentMethod(allLines: List<String>): String? {
    val pm = extractFieldValue(allLines, listOf("付款方式"))
    if (!pm.isNullOrBlank()) {
      val t = pm.replace(">", "").trim()
      val common = listOf("余额宝", "零钱", "银行卡", "花呗", "信用卡", "储蓄卡", "支付宝余额", "招商银行", "中国银行", "建设银行", "工商银行")
      // List order decides the result: a value containing both 储蓄卡 and 招商银行 returns 储蓄卡 because it
      // is listed first.
      common.firstOrNull { t.contains(it) }?.let { return it }
      if (!isFieldLabelLine(t) && t.length <= 20) return t
    }

    // 兜底：任意行中的付款方式线索
    val any = allLines.firstOrNull { it.contains("余额宝") || it.contains("零钱") || it.contains("银行卡") || it.contains("花呗") || it.contains("信用卡") }
    // The fallback returns the whole matching line with arrows removed, not just the method name.
    return any?.replace(">", "")?.trim()
  }

  /**
   * Values longer than 60 characters are discarded as unlikely to be a remark.
   */
  private fun extractRemarkHint(allLines: List<String>): String? {
    val v = extractFieldValue(allLines, listOf("商品说明", "备注", "说明", "转账说明"))
    return if (v.isNullOrBlank() || v.length > 60) null else v
  }

  private fun resolveDirectionByPageType(pageType: BillPageType): String? {
    return when (pageType) {
      BillPageType.REFUND,
      BillPageType.TRANSFER_IN,
      BillPageType.RED_PACKET_IN,
      BillPageType.RECEIPT -> "收入"

      BillPageType.TRANSFER_OUT,
      BillPageType.RED_PACKET_OUT,
      BillPageType.PAYMENT -> "支出"

      BillPageType.LIST_PAGE,
      BillPageType.UNKNOWN -> null
    }
  }

  /**
   * Known page types use the same mapping as resolveDirectionByPageType. For LIST_PAGE and UNKNOWN
   * the spending keywords are tested before the income ones, so text containing both reads as 支出.
   */
  private fun detectDirection(pageType: BillPageType, lines: List<String>): String? {
    val text = lines.joinToString("\n")
    return when (pageType) {
      BillPageType.REFUND,
      BillPageType.TRANSFER_IN,
      BillPageType.RED_PACKET_IN,
      BillPageType.RECEIPT -> "收入"

      BillPageType.TRANSFER_OUT,
      BillPageType.RED_PACKET_OUT,
      BillPageType.PAYMENT -> "支出"

      BillPageType.LIST_PAGE,
      BillPageType.UNKNOWN -> {
        when {
          text.contains("付款成功") || text.contains("支付成功") || text.contains("扣款成功") || text.contains("转账给") -> "支出"
          text.contains("收款到账") || text.contains("退款成功") || text.contains("已退回") || text.contains("向你转账") || text.contains("收益") -> "收入"
          else -> null
        }
      }
    }
  }

  /**
   * Builds a one-line Chinese summary per page type. It prefers the counterparty, then the
   * merchant, and falls back to placeholder words for a missing name or amount.
   */
  private fun buildSummaryText(
    pageType: BillPageType,
    direction: String?,
    amount: String?,
    counterparty: String?,
    merchant: String?,
    remarkHint: String?,
    paymentMethod: String?,
  ): String {
    val amt = amount ?: "未知金额"
    val who = counterparty ?: merchant ?: "未知对象"

    return when (pageType) {
      BillPageType.REFUND -> "${who}退款 ${amt}元"
      // This branch uses only the counterparty. For example, with no counterparty, remark 房租 and
      // method 零钱 the result is 转账支出 35.00元，备注：房租，付款方式：零钱.
      BillPageType.TRANSFER_OUT -> {
        val who = counterparty?.takeIf { it.isNotBlank() }
        val base = if (who != null) "向${who}付款 ${amt}元" else "转账支出 ${amt}元"
        if (!remarkHint.isNullOrBlank() && !paymentMethod.isNullOrBlank()) {
          "$base，备注：${remarkHint}，付款方式：${paymentMethod}"
        } else if (!remarkHint.isNullOrBlank()) {
          "$base，备注：${remarkHint}"
        } else if (!paymentMethod.isNullOrBlank()) {
          "$base，付款方式：${paymentMethod}"
        } else {
          base
        }
      }
      BillPageType.TRANSFER_IN -> "收到${who}转账 ${amt}元"
      BillPageType.RED_PACKET_OUT -> "发给${who}红包 ${amt}元"
      BillPageType.RED_PACKET_IN -> "收到${who}红包 ${amt}元"
      BillPageType.RECEIPT -> "收款到账 ${amt}元，来自${who}"
      BillPageType.PAYMENT -> {
        val shop = merchant?.takeIf { it.isNotBlank() } ?: "消费"
        // A remark mentioning automatic deduction, password-free payment or repayment changes the
        // wording to 自动扣款. With no merchant the head is just 消费.
        val isAutoDeduct = !remarkHint.isNullOrBlank() && (remarkHint.contains("自动扣款") || remarkHint.contains("免密支付") || remarkHint.contains("还款"))
        val head = if (merchant.isNullOrBlank()) "消费" else if (isAutoDeduct) "$shop 自动扣款" else "$shop 消费"
        val base = "$head ${amt}元"
        if (!paymentMethod.isNullOrBlank()) "$base，付款方式：${paymentMethod}" else base
      }
      BillPageType.LIST_PAGE -> "这是账单列表页，请进入单笔账单详情后再识别"
      BillPageType.UNKNOWN -> when (direction) {
        "收入" -> "收到${who} ${amt}元"
        "支出" -> "${who} 支出 ${amt}元"
        else -> "${who} ${amt}元"
      }
    }
  }

  /**
   * Starts from an action phrase per page type and appends the remark and the payment method,
   * separated by Chinese commas.
   */
  private fun buildRemarkText(
    pageType: BillPageType,
    counterparty: String?,
    merchant: String?,
    remarkHint: String?,
    paymentMethod: String?,
  ): String {
    val who = counterparty ?: merchant ?: ""
    val action = when (pageType) {
      BillPageType.REFUND -> if (who.isBlank()) "截图识别退款" else "${who}退款"
      BillPageType.TRANSFER_OUT -> if (who.isBlank()) "截图识别转账支出" else "向${who}付款"
      BillPageType.TRANSFER_IN -> if (who.isBlank()) "截图识别收款" else "收到${who}转账"
      BillPageType.RED_PACKET_OUT -> if (who.isBlank()) "截图识别红包支出" else "发给${who}红包"
      BillPageType.RED_PACKET_IN -> if (who.isBlank()) "截图识别红包收入" else "收到${who}红包"
      BillPageType.RECEIPT -> if (who.isBlank()) "截图识别收款" else "收款到账，来自${who}"
      BillPageType.PAYMENT -> when {
        who.isNotBlank() && !paymentMethod.isNullOrBlank() -> "${who}消费，${paymentMethod}"
        who.isNotBlank() -> "${who}消费"
        else -> "截图识别消费"
      }
      BillPageType.LIST_PAGE -> "列表页不支持直接记账"
      BillPageType.UNKNOWN -> if (who.isBlank()) "截图识别" else who
    }
    val extras = mutableListOf<String>()
    if (!remarkHint.isNullOrBlank()) extras.add(remarkHint)


    // The payment method is skipped when the action already contains it, as it does for PAYMENT
    // with both a name and a method.
    if (!paymentMethod.isNullOrBlank() && !action.contains(paymentMethod)) extras.add(paymentMethod)
    return if (extras.isNotEmpty()) "$action，${extras.joinToString("，")}" else action
  }

  /**
   * Builds the instruction text that goes out as content. It asks for a JSON record and lists the
   * semantic fields, the amount candidates, up to 60 core lines and at most 1800 characters of the
   * full filtered text.
   */
  private fun buildAiContent(
    semantic: BillSemantic,
    amountHit: MoneyHit?,
    coreLines: List<String>,
    detectTextAll: String,
  ): String {
    val sb = StringBuilder()
    sb.appendLine("【任务】从以下 OCR 文本中识别一条资金流水记录。")
    sb.appendLine("这可能是：消费、转账、红包、收款、退款、还款、收益。优先准确，不要猜测；无法确认时返回 need_confirm=true。")
    sb.appendLine("【输出JSON字段】amount、direction、recordType、merchant、counterparty、method、payTime、remark、category、need_confirm、confidence")
    sb.appendLine()
    sb.appendLine("【账单语义摘要】")
    sb.appendLine("类型: ${semantic.pageType}")
    sb.appendLine("场景: ${semantic.sceneCode}")
    sb.appendLine("方向: ${semantic.direction ?: ""}")
    sb.appendLine("金额: ${semantic.amount ?: ""}")
    sb.appendLine("交易对方: ${semantic.counterparty ?: ""}")
    sb.appendLine("商户: ${semantic.merchant ?: ""}")
    sb.appendLine("付款方式: ${semantic.paymentMethod ?: ""}")
    sb.appendLine("备注候选: ${semantic.remarkHint ?: ""}")
    sb.appendLine("一句话摘要: ${semantic.summaryText}")
    if (amountHit != null) {
      sb.appendLine("金额候选Top: ${amountHit.topCandidates.joinToString(" | ")}")
      sb.appendLine("金额命中原因: ${amountHit.reason}")
    }
    sb.appendLine()
    sb.appendLine("【核心OCR（优先使用）】")
    for (line in coreLines.take(60)) sb.appendLine(line)
    sb.appendLine()
    sb.appendLine("【附录OCR（可能含噪声）】")
    sb.appendLine(detectTextAll.take(1800))
    return sb.toString()
  }

  /**
   * Joins page type, amount, the first 20 characters of the merchant (or the counterparty when
   * there is no merchant) and up to 120 characters of the first six core lines with |. Unlike the
   * summary, this prefers the merchant.
   */
  private fun buildEvidenceFingerprint(
    pageType: BillPageType,
    amount: String?,
    merchant: String?,
    counterparty: String?,
    coreLines: List<String>,
  ): String {
    val head = coreLines.take(6).joinToString("|")
      .replace(Regex("\\s+"), " ")
      .take(120)
    val who = merchant ?: counterparty ?: ""
    return listOf(pageType.name, amount ?: "", who.take(20), head).joinToString("|")
  }

  // -------------------------
  // Result notification
  // -------------------------
  fun showResultNotification(context: Context, success: Boolean, args: Map<*, *>) {
    // The text shows the amount on success when one is given, otherwise a generic success line. On
    // failure it shows the given reason or a default message.
    ensureChannel(context)
    val amount = (args["amount"] as? String).orEmpty()
    val title = if (success) "记账成功" else "记账失败"
    val text = if (success && amount.isNotBlank()) "已记录金额：${amount} 元" else if (success) "已记录本次账单" else ((args["reason"] as? String).orEmpty().ifBlank { "未能完成本次记账" })

    val noti = NotificationCompat.Builder(context, RESULT_CHANNEL_ID)
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(title)
      .setContentText(text)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .build()

    // Every result uses the same notification id, so a new one replaces the previous one. Any
    // throwable from posting is logged and ignored, so a missing notification never breaks the
    // flow.
    try {
      NotificationManagerCompat.from(context).notify(RESULT_NOTI_ID, noti)
    } catch (t: Throwable) {
      Log.w(TAG, "showResultNotification skipped", t)
    }
  }

  /**
   * Notification channels exist only from API 26. The channel is created once, with high
   * importance, and reused afterwards.
   */
  private fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (mgr.getNotificationChannel(RESULT_CHANNEL_ID) == null) {
      mgr.createNotificationChannel(
        NotificationChannel(RESULT_CHANNEL_ID, RESULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
      )
    }
  }
}

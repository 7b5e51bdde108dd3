/*
 * Puts a page of text lines on the screen, runs a single screenshot detection, and checks the
 * outcome Dart sees. The outcome is either an addBill call with the extracted fields or a
 * screenshot_bill_not_found event with a reason. The DeviceScreen shadows replace the capture
 * path: a granted projection draws DeviceScreen.page onto the capture surface. Native graphics
 * mode turns that drawing into real pixels for text recognition.
 */
package com.telnetor.bill.app.autobill

import android.app.Activity
import android.content.Intent
import com.telnetor.bill.app.MainActivity
import com.telnetor.bill.app.example.DartPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The rules ScreenshotBillFlow's result rests on, each with a page on the device's screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DeviceScreen.ShadowProjectionManager::class, DeviceScreen.ShadowProjection::class])
class ScreenshotBillFlowTest {
  private lateinit var dart: DartPlayer

  /**
   * setup() runs the activity to resumed. dartOf both listens for events and answers the app's
   * calls, so addBill invocations are recorded.
   */
  @Before fun startApp() {
    dart = DeviceScreen.dartOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
  }

  /**
   * A granted capture result is stored first, so detectOnce captures at once instead of asking for
   * permission. The helper then waits until addBill or a not-found event appears.
   */
  private fun detect(vararg page: String) {
    DeviceScreen.page = page.toList()
    ScreenCaptureStore.save(Activity.RESULT_OK, Intent())
    ScreenshotBillFlow.detectOnce(RuntimeEnvironment.getApplication(), "test")
    DeviceScreen.awaitResult(dart)
  }

  private fun addBills() = dart.invokes.map { it.second }.filter { it.method == "addBill" }

  @Test fun listPageIsRefused() {
    // A list page with several rows is refused before any text event is sent, so
    // screenshot_ocr_text never appears.
    detect("全部账单", "便利店 -25.80", "超市 -12.50")
    assertEquals("list_page_not_supported", dart.eventsOfType("screenshot_bill_not_found").single()["reason"])
    assertTrue(dart.eventsOfType("screenshot_ocr_text").isEmpty())
    assertTrue(addBills().isEmpty())
  }

  @Test fun twoCloseAmountsAreNotAdded() {
    // Two different amounts under two amount labels are a conflict. The text event flags
    // hintConflict, and the result is a refusal rather than a pick.
    detect("交易成功", "付款方式 余额宝", "付款金额 25.80", "支付金额 30.00", "商户全称 星光便利店")
    assertEquals(true, dart.eventsOfType("screenshot_ocr_text").single()["hintConflict"])
    assertEquals("识别到多个疑似金额，请进入单笔账单详情后重试", dart.eventsOfType("screenshot_bill_not_found").single()["reason"])
    assertTrue(addBills().isEmpty())
  }

  @Test fun sameAmountSignedAndUnsignedIsOneAmount() {
    // A signed line and an unsigned line with the same value count as one amount, and the signed
    // -25.80 is what reaches Dart.
    detect("支付成功", "-25.80", "实付金额 25.80", "付款方式 余额宝", "商户全称 星光便利店")
    assertEquals("-25.80", (addBills().single().arguments as Map<*, *>)["amount"])
  }

  @Test fun thousandsWithoutDecimalsIsWholeAmount() {
    // The comma is a thousands separator, so 1,234 becomes one amount, 1234. Decimals are padded
    // and payments are signed, giving -1234.00.
    detect("交易成功", "付款金额 RMB 1,234", "付款方式 余额宝", "商户全称 星光便利店")
    assertEquals("-1234.00", (addBills().single().arguments as Map<*, *>)["amount"])
  }

  @Test fun repaymentWithThousandsIsWholeAmount() {
    detect("交易成功", "信用卡还款成功", "还款金额 RMB 1,234.56", "付款方式 余额宝", "商户全称 招商银行")
    assertEquals("-1234.56", (addBills().single().arguments as Map<*, *>)["amount"])
  }

  @Test fun medicalBillWithSelfPayKeepsItsAmount() {
    // A medical-insurance line on the page does not cancel the payment amount: 100.00 is still
    // sent as -100.00.
    detect("账单详情", "医保支付", "支付成功", "付款金额 100.00", "付款方式 医保", "商户全称 仁和医院")
    assertEquals("-100.00", (addBills().single().arguments as Map<*, *>)["amount"])
  }

  @Test fun paymentMethodIsNoCounterparty() {
    // The payment-method line is not taken as the other party; the name after the transfer label
    // is. The page is typed TRANSFER_OUT.
    detect("转账成功", "转账金额", "-100.00", "付款方式 零钱", "转账给张三")
    val bill = addBills().single().arguments as Map<*, *>
    assertEquals("TRANSFER_OUT", bill["pageType"])
    assertEquals("张三", bill["counterpartyHint"])
  }

  @Test fun refundPageIsIncome() {
    // A refund keeps its amount unsigned, 25.80, with page type REFUND and the income direction
    // hint.
    detect("退款成功", "退款金额 25.80", "商户全称 星光便利店")
    val bill = addBills().single().arguments as Map<*, *>
    assertEquals("REFUND", bill["pageType"])
    assertEquals("收入", bill["directionHint"])
    assertEquals("25.80", bill["amount"])
  }
}

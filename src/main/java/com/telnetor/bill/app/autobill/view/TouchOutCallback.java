package com.telnetor.bill.app.autobill.view;

/**
 * Called when an upward swipe on TouchView passes its threshold.
 */
interface TouchOutCallback {
    void onTouchOut();
}

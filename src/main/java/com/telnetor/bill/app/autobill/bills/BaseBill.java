package com.telnetor.bill.app.autobill.bills;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.telnetor.bill.app.FlutterBridge;
import com.google.android.accessibility.selecttospeak.SelectToSpeakService;

import java.util.ArrayList;
import java.util.List;

/**
 * 识别账单基类
 */
public class BaseBill {
    List<String> allInfos = new ArrayList<>();
    List<AccessibilityNodeInfo> allNodes = new ArrayList<>();

    int deepCount = 0;

    public void lookForAll(AccessibilityNodeInfo node) {
        // deepCount counts visited nodes across the whole tree, not depth, so one scan stops after
        // 1001 nodes. Only clear() resets it.
        if (node == null || deepCount > 1000) {
            return;
        }
        deepCount++;
        if (node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                lookForAll(child);
            }
        } else {
            // Only leaf nodes are collected, and text wins over content description. allInfos and
            // allNodes are appended together, so one index serves both lists.
            String str = node.getText() != null ? node.getText().toString() : "";
            String contentStr = node.getContentDescription() != null ? node.getContentDescription().toString() : "";
            if (!TextUtils.isEmpty(str)) {
                allInfos.add(str);
                allNodes.add(node);
            } else if (!TextUtils.isEmpty(contentStr)) {
                allInfos.add(contentStr);
                allNodes.add(node);
            }
        }
    }

    void clear() {
        allInfos.clear();
        allNodes.clear();
        deepCount = 0;
    }

    /**
     * Returns the first match in tree order, or null if there is none.
     */
    public String getTextWithInfo(String info) {
        for (String str : allInfos) {
            if (str.contains(info)) {
                return str;
            }
        }
        return null;
    }

    /**
     * The index also addresses allNodes. Returns -1 when nothing matches.
     */
    public int getTextIndex(String text) {
        for (int i = 0; i < allInfos.size(); i++) {
            String str = allInfos.get(i);
            if (str.contains(text)) {
                return i;
            }
        }
        return -1;
    }

    public String getPriceTextWithString(String typeName) {
        for (String str : allInfos) {
            // Skips an entry that is exactly the label, so that a longer entry (such as label plus
            // amount) is returned.
            if (str.contains(typeName) && !str.equals(typeName)) {
                return str;
            }
        }
        return null;
    }

    public String getPriceTextWithTwoString(String typeName, String type) {
        for (String str : allInfos) {
            if (str.contains(typeName) && str.contains(type)) {
                return str;
            }
        }
        return null;
    }

    public AccessibilityNodeInfo getAccInfoWithInfo(String info) {
        for (AccessibilityNodeInfo node : allNodes) {
            String str = node.getText() != null ? node.getText().toString() : "";
            String contentStr = node.getContentDescription() != null ? node.getContentDescription().toString() : "";
            if (str.contains(info) || contentStr.contains(info)) {
                return node;
            }
        }
        return null;
    }

    /**
     * An empty price sends nothing. A parse or bridge failure is only logged, and lastBillSendTime
     * changes only after sendBill returns.
     */
    void sendFlutter(String price, String type, String consumer, String note) {
        if (TextUtils.isEmpty(price)) {
            return;
        }
        try {
            FlutterBridge.sendBill(Double.parseDouble(price.trim()), type, consumer, getSource(), note);
            SelectToSpeakService.lastBillSendTime = System.currentTimeMillis();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Subclasses return their own source name. The default is empty.
     */
    String getSource() {
        return "";
    }
}

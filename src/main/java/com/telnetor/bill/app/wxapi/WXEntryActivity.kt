package com.telnetor.bill.app.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import jalsario.flutter_multi_login_kit.FlutterMultiLoginKitPlugin

/**
 * WeChat answers the app's requests by opening `<package>.wxapi.WXEntryActivity`. The SDK checks
 * that the intent comes from WeChat and calls back here; a login answer goes on to
 * FlutterMultiLoginKitPlugin, which sends it to Dart or caches it until Dart listens.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // handleIntent needs no app id, and calls back before it returns.
        WXAPIFactory.createWXAPI(this, null, true).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            FlutterMultiLoginKitPlugin.dispatchOrCacheWeChatAuthResp(this, resp.errCode, resp.code, resp.errStr)
        }
    }
}

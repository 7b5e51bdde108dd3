package com.telnetor.bill.app

import android.content.Intent
import com.dalterel.flutter_xunfei.FlutterXunfeiPlugin
import com.jalsario.flutter_magnet_kit.FlutterMagnetKitPlugin
import com.jalsario.flutter_pangle_track_kit.FlutterPangleTrackKitPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import jalsario.flutter_multi_login_kit.FlutterMultiLoginKitPlugin

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(AutoBillPlugin())
        flutterEngine.plugins.add(FlutterXunfeiPlugin())
        flutterEngine.plugins.add(FlutterMagnetKitPlugin())
        flutterEngine.plugins.add(FlutterPangleTrackKitPlugin())
        flutterEngine.plugins.add(FlutterMultiLoginKitPlugin())
    }

    // A notification tap reaches the running (singleTop) activity here; AutoBillPlugin reads the
    // activity's intent on the resume that follows.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }
}

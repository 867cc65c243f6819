/*
 * Receives payment results the same way: it forwards its launch intent to the native WeChat module
 * and finishes immediately, displaying nothing.
 */
package cn.valnevel.jgl.jgl.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.hector.nativewechat.NativeWechatModuleImpl;

public class WXPayEntryActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NativeWechatModuleImpl.handleIntent(getIntent());
    finish();
  }
}

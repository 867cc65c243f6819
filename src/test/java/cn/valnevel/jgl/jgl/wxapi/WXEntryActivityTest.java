/*
 * Robolectric test that both WeChat callback activities pass their launch intent to
 * NativeWechatModuleImpl.handleIntent and then finish. The module is built from the app's own
 * package and registered with an app id first, and a static spy keeps the real behaviour while
 * recording calls.
 */
package cn.valnevel.jgl.jgl.wxapi;

import static cn.valnevel.jgl.jgl.MainApplicationTest.hostPackage;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.hector.nativewechat.NativeWechatModule;
import com.hector.nativewechat.NativeWechatModuleImpl;
import com.hector.nativewechat.NativeWechatPackage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
  @Test
  public void callbackActivitiesHandTheirIntentToTheModuleAndClose() throws Exception {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    NativeWechatModule module = (NativeWechatModule) hostPackage(NativeWechatPackage.class).createNativeModules(context).get(0);
    // Registration runs before the static spy opens, so the spy does not record it.
    module.registerApp(JavaOnlyMap.of("appid", "wx0000000000000000"));

    // CALLS_REAL_METHODS lets handleIntent run for real while each call is recorded; closing the
    // try block restores the class.
    try (MockedStatic<NativeWechatModuleImpl> impl = mockStatic(NativeWechatModuleImpl.class, CALLS_REAL_METHODS)) {
      for (Class<? extends Activity> type : Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
        Intent intent = new Intent(context, type).putExtra("_wxapi_command_type", 1);
        // Each activity is created with its own intent, and verify checks that this exact intent
        // object reached handleIntent.
        Activity activity = Robolectric.buildActivity(type, intent).create().get();
        impl.verify(() -> NativeWechatModuleImpl.handleIntent(intent));
        // Each callback activity closes itself once it has handed off the intent.
        assertTrue(activity.isFinishing());
      }
    }
  }
}

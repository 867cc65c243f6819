/*
 * Robolectric test that the app stores itself as the static instance and that its React Native
 * host lists the analytics and WeChat packages. hostPackage is shared with other tests that need
 * package objects taken from the host's own list.
 */
package cn.valnevel.jgl.jgl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.hector.nativewechat.NativeWechatPackage;
import com.valrevio.umeng.RnUmengPackage;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
  /** The package of this type that MainApplication's host hands React Native, as the host reads it. */
  public static <T extends ReactPackage> T hostPackage(Class<T> type) throws Exception {
    // getPackages is protected on ReactNativeHost, so it is reached through the declared method by
    // reflection.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    for (Object each : (List<?>) getPackages.invoke(MainApplication.getApp().getReactNativeHost())) {
      if (type.isInstance(each)) {
        return type.cast(each);
      }
    }
    // Null when no listed package is of the requested type.
    return null;
  }

  @Test
  public void startsTheAppWithItsPackages() throws Exception {
    assertSame(RuntimeEnvironment.getApplication(), MainApplication.getApp());
    assertNotNull(hostPackage(RnUmengPackage.class));
    assertNotNull(hostPackage(NativeWechatPackage.class));
  }
}

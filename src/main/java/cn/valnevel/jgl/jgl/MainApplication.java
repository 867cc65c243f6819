/*
 * Android application that owns the React Native host, registers the core, analytics and WeChat
 * native packages, and publishes the running instance through a static accessor set in onCreate.
 */
package cn.valnevel.jgl.jgl;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.hector.nativewechat.NativeWechatPackage;
import com.valrevio.umeng.RnUmengPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  /**
   * Null until onCreate runs; getApp returns whatever instance was last stored here.
   */
  private static MainApplication app;

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support stays off whatever the build type.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(new MainReactPackage(), new RnUmengPackage(), new NativeWechatPackage());
    }
  };

  public static MainApplication getApp() {
    return app;
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set after super.onCreate so getApp works for any code running after application start.
    app = this;
  }
}

/*
 * Robolectric tests for the React Native analytics module RnUmengModule, obtained from the package
 * the app's host registers. Static spies on MobclickAgent and UMConfigure are opened before each
 * test and closed after it, so SDK calls run for real while being recorded, and each test can
 * verify exactly which static calls the module forwarded.
 */
package com.valrevio.umeng;

import static cn.valnevel.jgl.jgl.MainApplicationTest.hostPackage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RnUmengModuleTest {
  private ReactApplicationContext context;
  private List<NativeModule> modules;
  private RnUmengModule module;
  private MockedStatic<MobclickAgent> agent;
  private MockedStatic<UMConfigure> configure;

  @Before
  public void setUp() throws Exception {
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // Built through the host's package, so the tests cover the module the app registers.
    modules = hostPackage(RnUmengPackage.class).createNativeModules(context);
    module = (RnUmengModule) modules.get(0);
    // Both spies must be closed in tearDown; a static mock left open on the same class would make
    // the next test's mockStatic call fail.
    agent = mockStatic(MobclickAgent.class, CALLS_REAL_METHODS);
    configure = mockStatic(UMConfigure.class, CALLS_REAL_METHODS);
  }

  @After
  public void tearDown() {
    agent.close();
    configure.close();
  }

  @Test
  public void registersOneModuleByName() throws Exception {
    assertEquals(1, modules.size());
    assertEquals("RnUmengModule", module.getName());
    // The package supplies no view managers.
    assertTrue(hostPackage(RnUmengPackage.class).createViewManagers(context).isEmpty());
  }

  @Test
  public void startsTheSdk() {
    module.enableDebugLog(true);
    module.initPre("appKey", "channel");
    module.init("appKey", "channel");
    configure.verify(() -> UMConfigure.setLogEnabled(true));
    configure.verify(() -> UMConfigure.preInit(context, "appKey", "channel"));
    // init is expected with the phone device type and an empty final argument.
    configure.verify(() -> UMConfigure.init(context, "appKey", "channel", UMConfigure.DEVICE_TYPE_PHONE, ""));
  }

  @Test
  public void tracksUserAndPages() {
    module.onProfileSignIn("user1");
    module.onProfileSignOff();
    module.logPageStart("Home");
    module.logPageEnd("Home");
    agent.verify(() -> MobclickAgent.onProfileSignIn("user1"));
    agent.verify(MobclickAgent::onProfileSignOff);
    agent.verify(() -> MobclickAgent.onPageStart("Home"));
    agent.verify(() -> MobclickAgent.onPageEnd("Home"));
  }

  @Test
  public void logsEventWithEveryOtherKeyAsString() {
    // The code key names the event and is left out of the properties, while values of every other
    // type are turned into strings, as the map below expects.
    module.logEvent(JavaOnlyMap.of("code", "buy", "item", "book", "vip", true, "count", 3, "price", 3.7));
    Map<String, String> properties = new HashMap<>();
    properties.put("item", "book");
    properties.put("vip", "true");
    properties.put("count", "3");
    properties.put("price", "3.7");
    agent.verify(() -> MobclickAgent.onEvent(context, "buy", properties));
  }

  @Test
  public void dropsEventWithoutCode() {
    // An empty or absent code means no SDK call is made at all.
    module.logEvent(JavaOnlyMap.of("code", "", "item", "book"));
    module.logEvent(JavaOnlyMap.of("item", "book"));
    agent.verifyNoInteractions();
  }
}

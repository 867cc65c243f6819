/*
 * Bridges the Umeng analytics SDK to React Native JavaScript: each @ReactMethod forwards its
 * arguments to UMConfigure for setup and logging, or to MobclickAgent for sign-in, page and event
 * tracking. The React application context given at construction is kept and passed to the SDK
 * calls that need a Context. Only logEvent does work of its own, turning a JavaScript object into
 * an event code plus a string-to-string property map. Nothing here enforces the order in which the
 * methods are called.
 */
package com.valrevio.umeng;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class RnUmengModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public RnUmengModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules, so renaming it breaks
        // callers.
        return "RnUmengModule";
    }

    /**
     * 预初始化umeng sdk
     */
    @ReactMethod
    public void initPre(String appKey,String channel) {
        UMConfigure.preInit(this.reactContext,appKey,channel);
    }

    /**
     * 初始化umeng sdk
     */
    @ReactMethod
    public void init(String appKey,String channel) {
        UMConfigure.init(this.reactContext, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
    }

    @ReactMethod
    public void enableDebugLog(Boolean flag) {
        UMConfigure.setLogEnabled(flag);
    }

    @ReactMethod
    public void onProfileSignIn(String userId) {
        MobclickAgent.onProfileSignIn(userId);
    }

    @ReactMethod
    public void onProfileSignOff() {
        MobclickAgent.onProfileSignOff();
    }

    @ReactMethod
    public void logPageStart(String pageName) {
        MobclickAgent.onPageStart(pageName);
    }

    @ReactMethod
    public void logPageEnd(String pageName) {
        MobclickAgent.onPageEnd(pageName);
    }

    @ReactMethod
    public void logEvent(ReadableMap readableMap) {
        // A missing, empty or non-string "code" logs an error and drops the event, so nothing
        // reaches MobclickAgent.
        String event = readableMap.hasKey("code") && ReadableType.String == readableMap.getType("code")
            ? readableMap.getString("code") : null;
        if(event == null || event.isEmpty()){
            Log.e("logEventError:========","埋点code为空");
            return;
        }
        // Every key becomes a string property, including nested arrays and maps, which are stored
        // as their toString text; keys of Null type match no branch and are left out.
        Map<String,String> properties = new HashMap<String,String>();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()){
            String key = iterator.nextKey();
            if(ReadableType.Array == readableMap.getType(key)){
                properties.put(key, readableMap.getArray(key).toString());
            }else if (ReadableType.Boolean == readableMap.getType(key)){
                properties.put(key, String.valueOf(readableMap.getBoolean(key)));
            }else if (ReadableType.Number == readableMap.getType(key)){
                // Numbers arrive as doubles; stripping zeros and printing plainly turns 3.0 into
                // "3", 2.50 into "2.5" and 1e-7 into "0.0000001" instead of scientific notation.
                properties.put(key, BigDecimal.valueOf(readableMap.getDouble(key)).stripTrailingZeros().toPlainString());
            }else if (ReadableType.String == readableMap.getType(key)){
                // The code key is already sent as the event id, so it is not repeated among the
                // properties.
                if(!key.equals("code")){
                    properties.put(key, readableMap.getString(key));
                }
            }else if (ReadableType.Map == readableMap.getType(key)){
                properties.put(key, readableMap.getMap(key).toString());
            }
        }
        MobclickAgent.onEvent(reactContext,event,properties);
    }
}

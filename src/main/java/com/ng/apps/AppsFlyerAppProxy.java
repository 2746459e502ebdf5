/*
 * Starts the AppsFlyer SDK at app launch using the AF_DEV_KEY read from the manifest meta-data,
 * and forwards what the SDK reports to JS callbacks. onCreate registers the conversion and
 * deep-link listeners, then starts the SDK only when a key is present, and the start result goes
 * to the init callback. The latest conversion data, deep-link data, init flag and init error
 * message are kept in static fields, so they outlive any single callback registration. Each
 * callback stays null until its setter runs, so events that arrive earlier only update the static
 * fields.
 */
package com.ng.apps;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.ng.apps.utils.CallbackUtil;
import com.ng.apps.utils.LogUtil;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Map;

/**
 * 插件的 application hook：宿主在 app 启动时创建并调用 onCreate
 */
public class AppsFlyerAppProxy implements UniAppHookProxy {

    /**
     * Becomes true as soon as start is called with a key, before the SDK answers, and goes back to
     * false if start reports an error; it stays false when the key is missing.
     */
    public static boolean hasInit = false;
    /**
     * Replaced with the manifest message when the key is empty, or with the SDK's error text when
     * start fails.
     */
    public static String initErrorMsg = "AppsFlyer sdk has not been initialized!";
    public static Map<String, Object> mConversionData;
    public static Map<String, Object> mDeepLinkData;

    /**
     * Each constructor call overwrites this, so it always points at the most recently built proxy.
     */
    private static AppsFlyerAppProxy instance;

    private UniJSCallback initSdkCallback;
    private UniJSCallback conversionCallback;
    private UniJSCallback deepLinkCallback;

    public AppsFlyerAppProxy() {
        instance = this;
    }

    /**
     * Returns the last proxy that was built. When none exists, the new object registers itself
     * through the constructor, so later calls return that same object.
     */
    public static synchronized AppsFlyerAppProxy getInstance() {
        return instance != null ? instance : new AppsFlyerAppProxy();
    }

    public void setInitSdkListener(UniJSCallback callback) {
        initSdkCallback = callback;
    }

    public void setConversionListener(UniJSCallback callback) {
        conversionCallback = callback;
    }

    public void setDeepLinkListener(UniJSCallback callback) {
        deepLinkCallback = callback;
    }

    final AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> map) {
            // The data is stored before the callback runs, so it stays readable even when no
            // conversion callback has been set yet.
            mConversionData = map;
            CallbackUtil.handleCallback(conversionCallback, map);
        }

        @Override
        public void onConversionDataFail(String errorMsg) {
            LogUtil.e("conversion data fail: " + errorMsg);
            // A failure reaches JS as code 400 with the SDK's message, and mConversionData keeps
            // its previous value.
            CallbackUtil.handleCallback(conversionCallback, 400, errorMsg);
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> map) {
            // Only logged; no JS callback is told about it.
            LogUtil.e("app open attribution: " + map);
        }

        @Override
        public void onAttributionFailure(String errorMsg) {
            LogUtil.e("attribution failure: " + errorMsg);
        }
    };

    private final DeepLinkListener deepLinkListener = new DeepLinkListener() {
        @Override
        public void onDeepLinking(DeepLinkResult deepLinkResult) {
            // Any status other than FOUND sends code 400 with the status and the SDK error text,
            // and leaves mDeepLinkData unchanged.
            if (deepLinkResult.getStatus() == DeepLinkResult.Status.FOUND) {
                // Re-parses the click event's string form into a fastjson map, which is both
                // stored and sent to JS.
                mDeepLinkData = JSON.parseObject(deepLinkResult.getDeepLink().getClickEvent().toString());
                CallbackUtil.handleCallback(deepLinkCallback, mDeepLinkData);
            } else {
                CallbackUtil.handleCallback(deepLinkCallback, 400,
                        "deep link " + deepLinkResult.getStatus() + ", error: " + deepLinkResult.getError());
            }
        }
    };

    @Override
    public void onCreate(Application application) {
        // Stays null when the meta-data is absent or the package lookup fails, and is then handled
        // as a missing key.
        String devKey = null;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                devKey = info.metaData.getString("AF_DEV_KEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("read AF_DEV_KEY error: " + e.getMessage());
        }
        // Init and the deep-link subscription run even without a key, so both listeners are
        // registered in every case and only start is skipped.
        AppsFlyerLib.getInstance().init(devKey, conversionListener, application);
        AppsFlyerLib.getInstance().subscribeForDeepLink(deepLinkListener);
        // isEmpty is true for null and "", but a key made only of spaces passes and is handed to
        // start.
        if (TextUtils.isEmpty(devKey)) {
            initErrorMsg = "AF_DEV_KEY is not set in the manifest!";
            return;
        }
        hasInit = true;
        AppsFlyerLib.getInstance().start(application, devKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                CallbackUtil.handleCallback(initSdkCallback, 200, "init sdk succeed.");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                hasInit = false;
                initErrorMsg = errorMsg;
                // Start errors use code 440, which is distinct from the 400 used for data
                // failures.
                CallbackUtil.handleCallback(initSdkCallback, 440, errorMsg);
            }
        });
    }

    @Override
    public void onSubProcessCreate(Application application) {
    }
}

/*
 * Sets up what the uni-app host would provide for the tests: AF_DEV_KEY in the manifest, a freshly
 * started proxy, and a page whose module has its instance set. Every JS reply goes through record
 * into replies, and reply waits on the main looper until the requested index exists.
 */
package com.ng.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerProperties;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the uni-app host does, for the tests: AF_DEV_KEY in the manifest, the hook started, then a page whose
 * module has its instance set. JS callbacks are recorded in replies.
 */
public abstract class HostedModule {

    /**
     * A thread-safe list, because replies can arrive from SDK or helper threads while the test
     * thread reads it.
     */
    final List<Object> replies = new CopyOnWriteArrayList<>();
    final UniJSCallback record = replies::add;
    final Application app = RuntimeEnvironment.getApplication();
    final AppsFlyerProperties properties = AppsFlyerProperties.getInstance();
    AppsFlyerAppProxy proxy;
    AppsFlyerModule module;

    /**
     * These static fields outlive each proxy, so they are reset before every test so that earlier
     * data is not replayed.
     */
    @Before
    public void resetProxyState() {
        AppsFlyerAppProxy.hasInit = false;
        AppsFlyerAppProxy.mConversionData = null;
        AppsFlyerAppProxy.mDeepLinkData = null;
    }

    /**
     * A null devKey is stored as a null string, which the proxy treats as a missing key.
     */
    void host(String devKey, Intent intent) {
        Bundle metaData = new Bundle();
        metaData.putString("AF_DEV_KEY", devKey);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        proxy = new AppsFlyerAppProxy();
        // onCreate runs before the page is built, so the SDK is already subscribed when the page's
        // intent arrives.
        proxy.onCreate(app);
        // A null intent opens the page with a default launch.
        Activity page = Robolectric.buildActivity(Activity.class, intent).setup().get();
        module = new AppsFlyerModule();
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(page);
    }

    /** Runs the main looper and lets the SDK's threads work, for up to ten seconds or until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 100 ms, which is about ten seconds. It returns early once done is
        // true and does not fail when time runs out.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    JSONObject reply(int index) throws InterruptedException {
        waitFor(() -> replies.size() > index);
        // If the reply never arrives, get throws IndexOutOfBoundsException, which fails the test.
        return new JSONObject((Map<String, Object>) replies.get(index));
    }

    void assertReply(int index, int code, String msg) throws InterruptedException {
        // reply is called twice, but the second call returns at once because the reply already
        // exists.
        assertEquals(code, reply(index).getIntValue("code"));
        assertEquals(msg, reply(index).getString("msg"));
    }
}

/*
 * Drives AppsFlyerModule through the HostedModule harness. Each test calls host to write the
 * manifest key and run a fresh proxy's onCreate, then calls module methods with the shared record
 * callback. Replies are read by index in the order they arrive, so a test's indexes count every
 * reply it has received so far, across all module calls.
 */
package com.ng.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerModuleTest extends HostedModule {

    @Test
    public void initSdkChecksTheKeyAndKeepsTheCallbackForConversionData() throws Exception {
        // Without the UniJSMethod mark, JS could not call initSdk.
        assertTrue(AppsFlyerModule.class.getMethod("initSdk", JSONObject.class, UniJSCallback.class)
                .isAnnotationPresent(UniJSMethod.class));
        host(null, null);
        // The flag is set to true first, so the later false can only come from initSdk, which
        // clears it even when the key is rejected.
        properties.set(AppsFlyerProperties.LAUNCH_PROTECT_ENABLED, true);
        // A key of a single space is treated as empty.
        module.initSdk(JSON.parseObject("{\"appDevKey\":\" \"}"), record);
        assertReply(0, 400, "appDevKey cannot be empty!");
        assertFalse(properties.getBoolean(AppsFlyerProperties.LAUNCH_PROTECT_ENABLED, true));

        // With no appDevKey field at all, the reply is an "error: "-prefixed message rather than
        // the empty-key one.
        module.initSdk(new JSONObject(), record);
        assertEquals(400, reply(1).getIntValue("code"));
        assertTrue(reply(1).getString("msg").startsWith("error: "));

        // The callback given to initSdk also receives conversion data later, so it is reply 2
        // here.
        module.initSdk(JSON.parseObject("{\"appDevKey\":\"key2\",\"isDebug\":true}"), record);
        assertTrue(properties.isEnableLog());
        proxy.conversionListener.onConversionDataSuccess(Collections.singletonMap("af_status", "Organic"));
        assertEquals("Organic", reply(2).getString("af_status"));
    }

    @Test
    public void initStateRepliesWithoutAndWithTheManifestKey() throws Exception {
        host(null, null);
        module.setOnInitSdkListener(record);
        module.setOnConversionListener(record);
        module.setOnDeepLinkListener(record);
        // With no manifest key, each of the three listener setters replies at once with 440 and
        // the manifest message, giving replies 0 to 2.
        for (int i = 0; i < 3; i++) {
            assertReply(i, 440, "AF_DEV_KEY is not set in the manifest!");
        }
        // host builds a new proxy, this time with a key, so the init listener that follows gets
        // 200 at index 3.
        host("key1", null);
        module.setOnInitSdkListener(record);
        assertReply(3, 200, "init sdk succeed.");
    }

    @Test
    public void conversionDataIsReplayedAndFailuresReported() throws Exception {
        host("key1", null);
        // The data arrives before any listener is set, and setting the listener afterwards replays
        // it.
        proxy.conversionListener.onConversionDataSuccess(Collections.singletonMap("af_status", "Organic"));
        module.setOnConversionListener(record);
        assertEquals("Organic", reply(0).getString("af_status"));
        proxy.conversionListener.onConversionDataFail("timeout");
        assertReply(1, 400, "timeout");
    }

    @Test
    public void getGaIdRepliesEmptyWithoutGooglePlayServices() throws Exception {
        host("key1", null);
        // Robolectric has no Google Play services, so the ad ID read fails and the module answers
        // 400.
        module.getGaId(record);
        assertReply(0, 400, "googleAdId is empty!");
    }

    @Test
    public void getAppsFlyerUIDGivesTheInstallId() {
        host("key1", null);
        String uid = module.getAppsFlyerUID();
        assertFalse(uid.isEmpty());
        // The UID must match the install ID that the SDK saved in its "appsflyer-data"
        // preferences.
        assertEquals(uid, app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("AF_INSTALLATION", null));
    }

    @Test
    public void getInviteLinkTrimsSetFieldsAndLeavesBlankOnesOut() throws Exception {
        host("key1", null);
        // " mail " comes back trimmed as af_channel=mail, the empty campaign adds no "c"
        // parameter, and otherParams values become strings ("1", "true").
        module.getInviteLink(JSON.parseObject("{\"channel\":\" mail \",\"campaign\":\"\",\"referrerName\":\"Ann\","
                + "\"otherParams\":{\"n\":1,\"vip\":true}}"), record);
        assertEquals(200, reply(0).getIntValue("code"));
        Uri link = Uri.parse(reply(0).getString("inviteLink"));
        assertEquals("mail", link.getQueryParameter("af_channel"));
        assertNull(link.getQueryParameter("c"));
        assertEquals("Ann", link.getQueryParameter("af_referrer_name"));
        assertEquals("1", link.getQueryParameter("n"));
        assertEquals("true", link.getQueryParameter("vip"));
    }

    @Test
    public void logEventRejectsAMissingNameOrEmptyParams() throws Exception {
        host("key1", null);
        // A missing eventName gives an "error: " reply, while an empty eventParams gives its own
        // 400 message.
        module.logEvent(JSON.parseObject("{\"eventParams\":{\"price\":3}}"), record);
        assertEquals(400, reply(0).getIntValue("code"));
        assertTrue(reply(0).getString("msg").startsWith("error: "));
        module.logEvent(JSON.parseObject("{\"eventName\":\"buy\",\"eventParams\":{}}"), record);
        assertReply(1, 400, "event param cannot be empty!");
    }

    @Test
    public void settingsReachTheSdkAndBlankStringsAreIgnored() {
        host("key1", null);
        // Each blank second value must leave the first value in place, as the asserts below show.
        module.setCustomerUserId("user-1");
        module.setCustomerUserId(" ");
        module.setAppId("app-1");
        module.setAppId(" ");
        module.setAppInviteOneLinkId("ol1");
        module.setAppInviteOneLinkId(" ");
        module.setCurrencyCode("EUR");
        module.setCollectAndroidID(true);
        module.setCollectIMEI(true);
        module.setDisableNetworkData(true);
        assertEquals("user-1", properties.getString(AppsFlyerProperties.APP_USER_ID));
        assertEquals("app-1", properties.getString(AppsFlyerProperties.APP_ID));
        assertEquals("ol1", properties.getString(AppsFlyerProperties.ONELINK_ID));
        assertEquals("EUR", properties.getString(AppsFlyerProperties.CURRENCY_CODE));
        assertTrue(properties.getBoolean(AppsFlyerProperties.COLLECT_ANDROID_ID, false));
        assertTrue(properties.getBoolean(AppsFlyerProperties.COLLECT_IMEI, false));
        assertTrue(properties.getBoolean(AppsFlyerProperties.DISABLE_NETWORK_DATA, false));
    }

    @Test
    public void isPreInstalledApTellsASystemApp() {
        host("key1", null);
        assertFalse(module.isPreInstalledAp());
        // Setting FLAG_SYSTEM on the shadowed package info is enough to flip the answer to true.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags
                |= ApplicationInfo.FLAG_SYSTEM;
        assertTrue(module.isPreInstalledAp());
    }

    @Test
    public void stopStopsAndResumesSending() {
        host("key1", null);
        // Passing true stops the SDK and passing false resumes it, which shows in isStopped.
        module.stop(true);
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        module.stop(false);
        assertFalse(AppsFlyerLib.getInstance().isStopped());
    }

    @Test
    public void updateServerUninstallTokenHandsTheTokenOn() {
        host("key1", null);
        // Debug logging must be on for the SDK to log the refreshed token that the assert looks
        // for.
        AppsFlyerLib.getInstance().setDebugLog(true);
        module.updateServerUninstallToken("token-1");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.endsWith("Refreshed Token = token-1")));
    }
}

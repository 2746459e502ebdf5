/*
 * Bridges the AppsFlyer attribution SDK to uni-app JavaScript. Each JS-callable method takes its
 * arguments as JSON or plain values and hands them to the AppsFlyerLib singleton or
 * ShareInviteHelper. Async results go back through the UniJSCallback as code/msg JSON: 200 for
 * success, 400 for failure, 440 when AppsFlyerAppProxy reports that init has not happened. initSdk
 * starts the SDK. The setOn...Listener methods read AppsFlyerAppProxy's static hasInit flag and
 * its cached conversion and deep-link data, replay that data to a new callback, and then register
 * the callback with the proxy. The remaining setters pass configuration straight to the SDK, and
 * many of them ignore blank strings.
 */
package com.ng.apps;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.ng.apps.utils.CallbackUtil;
import com.ng.apps.utils.DeviceUtil;
import com.ng.apps.utils.LogUtil;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extending UniModule gives access to the host context through mUniSDKInstance and mWXSDKInstance.
 * Methods marked UniJSMethod or JSMethod(uiThread = false) are exposed to JavaScript; the latter
 * are marked to run off the UI thread.
 */
public class AppsFlyerModule extends UniModule {

    /**
     * 初始化 SDK
     */
    @UniJSMethod
    public void initSdk(JSONObject data, final UniJSCallback callback) {
        LogUtil.e("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        try {
            Context context = mUniSDKInstance.getContext();
            // This property is set before start() so that it is already in place when the SDK
            // starts.
            AppsFlyerProperties.getInstance().set(AppsFlyerProperties.LAUNCH_PROTECT_ENABLED, false);
            String appDevKey = data.getString("appDevKey");
            // A missing appDevKey makes trim() throw a NullPointerException, which the catch below
            // reports as code 400 with the exception message. A blank key returns 400 without
            // starting the SDK.
            if (TextUtils.isEmpty(appDevKey.trim())) {
                CallbackUtil.handleCallback(callback, 400, "appDevKey cannot be empty!");
                return;
            }
            // The same JS callback is handed to AppsFlyerAppProxy as its conversion listener
            // before start. Whatever the proxy delivers to that listener therefore reaches this
            // callback too, alongside the 200 or 400 start result.
            AppsFlyerAppProxy.getInstance().setConversionListener(callback);
            // fastjson's getBooleanValue returns false when the key is absent, so debug logging
            // stays off unless isDebug is explicitly true.
            boolean isDebug = data.getBooleanValue("isDebug");
            if (isDebug) {
                AppsFlyerLib.getInstance().setDebugLog(true);
            }
            AppsFlyerLib.getInstance().start(context, appDevKey, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    LogUtil.e("init sdk success");
                    CallbackUtil.handleCallback(callback, 200, "init sdk success.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // The failure reply nests the SDK's own error under data, for example
                    // {code:400, msg:"init sdk failed.", data:{errorCode:..., errorMsg:...}}.
                    JSONObject result = new JSONObject();
                    result.put("code", 400);
                    result.put("msg", "init sdk failed.");
                    LogUtil.e("init sdk error: " + errorMsg);
                    LogUtil.e("init sdk error errorCode: " + errorCode);
                    JSONObject obj = new JSONObject();
                    obj.put("errorCode", errorCode);
                    obj.put("errorMsg", errorMsg);
                    result.put("data", obj);
                    CallbackUtil.handleCallback(callback, result);
                }
            });
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("code", 400);
            result.put("msg", "error: " + e.getMessage());
            CallbackUtil.handleCallback(callback, result);
            e.printStackTrace();
            LogUtil.e("init sdk error: " + e.getMessage());
        }
    }


    /**
     * 设置初始化监听
     */
    @UniJSMethod
    public void setOnInitSdkListener(UniJSCallback callback) {
        // Unlike the conversion and deep-link setters, this one always registers the callback,
        // even after replying 440. The callback therefore stays with the proxy whatever the
        // current init state is.
        if (!AppsFlyerAppProxy.hasInit) {
            CallbackUtil.handleCallback(callback, 440, AppsFlyerAppProxy.initErrorMsg);
        } else {
            CallbackUtil.handleCallback(callback, 200, "init sdk succeed.");
        }
        AppsFlyerAppProxy.getInstance().setInitSdkListener(callback);
    }

    /**
     * 设置转化监听
     */
    @UniJSMethod
    public void setOnConversionListener(UniJSCallback callback) {
        // When init has not happened, the method returns before registering. A conversion listener
        // set too early is not stored and must be set again after init.
        if (!AppsFlyerAppProxy.hasInit) {
            CallbackUtil.handleCallback(callback, 440, AppsFlyerAppProxy.initErrorMsg);
            return;
        }
        // Data already cached by the proxy is replayed only when it is non-empty. The callback is
        // then registered so it can receive later updates.
        if (AppsFlyerAppProxy.mConversionData != null && AppsFlyerAppProxy.mConversionData.size() > 0) {
            CallbackUtil.handleCallback(callback, AppsFlyerAppProxy.mConversionData);
        }
        AppsFlyerAppProxy.getInstance().setConversionListener(callback);
    }

    /**
     * 设置 deeplink 监听
     */
    @UniJSMethod
    public void setOnDeepLinkListener(UniJSCallback callback) {
        if (!AppsFlyerAppProxy.hasInit) {
            CallbackUtil.handleCallback(callback, 440, AppsFlyerAppProxy.initErrorMsg);
            return;
        }
        // This follows the same replay-then-register order as conversion data, using the proxy's
        // cached deep-link map.
        if (AppsFlyerAppProxy.mDeepLinkData != null && AppsFlyerAppProxy.mDeepLinkData.size() > 0) {
            CallbackUtil.handleCallback(callback, AppsFlyerAppProxy.mDeepLinkData);
        }
        AppsFlyerAppProxy.getInstance().setDeepLinkListener(callback);
    }

    /**
     * 获取 google id
     */
    @JSMethod(uiThread = false)
    public void getGaId(UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        JSONObject result = new JSONObject();
        try {
            // The result object is created outside the listener and filled inside it. A null or
            // empty advertising id produces a 400 reply instead of a gaid field.
            DeviceUtil.getGoogleAdId(context, new DeviceUtil.OnDeviceIdsRead() {
                @Override
                public void onGoogleAdIdRead(String googleAdId) {
                    if (TextUtils.isEmpty(googleAdId)) {
                        CallbackUtil.handleCallback(callback, 400, "googleAdId is empty!");
                    } else {
                        result.put("code", 200);
                        result.put("gaid", googleAdId);
                        result.put("msg", "success");
                        CallbackUtil.handleCallback(callback, result);
                    }
                }
            });
        } catch (Exception e) {
            CallbackUtil.handleCallback(callback, 400, "error: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * 获取 AppsFlyerUID
     */
    @JSMethod(uiThread = false)
    public String getAppsFlyerUID() {
        // The value is returned synchronously instead of through a callback. The context here
        // comes from mWXSDKInstance rather than mUniSDKInstance.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(mWXSDKInstance.getContext());
    }

    /**
     * 获取邀请链接。
     * 如果需要追踪邀请的总次数，请调用 {@link #logInvite(String, JSONObject)} 方法
     */
    @JSMethod(uiThread = false)
    public void getInviteLink(JSONObject data, final UniJSCallback callback) {
        LogUtil.e("jsonObject data: " + data.toJSONString());
        Context context = mWXSDKInstance.getContext();
        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(context);
        String channel = data.getString("channel");
        String campaign = data.getString("campaign");
        String referrerName = data.getString("referrerName");
        String referrerImageUrl = data.getString("referrerImageUrl");
        String customerId = data.getString("customerId");
        String baseDeepLink = data.getString("baseDeepLink");
        String deeplinkPath = data.getString("deeplinkPath");
        String brandDomain = data.getString("brandDomain");
        // Each link field is applied only when present and non-empty, and it is trimmed first. For
        // example, channel "  sms " becomes "sms", while missing keys leave the generator's
        // defaults.
        if (!TextUtils.isEmpty(channel)) {
            linkGenerator.setChannel(channel.trim());
        }
        if (!TextUtils.isEmpty(campaign)) {
            linkGenerator.setCampaign(campaign.trim());
        }
        if (!TextUtils.isEmpty(referrerName)) {
            linkGenerator.setReferrerName(referrerName.trim());
        }
        if (!TextUtils.isEmpty(referrerImageUrl)) {
            linkGenerator.setReferrerImageURL(referrerImageUrl.trim());
        }
        if (!TextUtils.isEmpty(customerId)) {
            linkGenerator.setReferrerCustomerId(customerId.trim());
        }
        if (!TextUtils.isEmpty(baseDeepLink)) {
            linkGenerator.setBaseDeeplink(baseDeepLink.trim());
        }
        if (!TextUtils.isEmpty(deeplinkPath)) {
            linkGenerator.setDeeplinkPath(deeplinkPath.trim());
        }
        if (!TextUtils.isEmpty(brandDomain)) {
            linkGenerator.setBrandDomain(brandDomain.trim());
        }
        // Extra query parameters are added with their keys as given. Values are converted with
        // getString, so a number such as 5 is added as "5".
        if (data.containsKey("otherParams")) {
            JSONObject otherParams = data.getJSONObject("otherParams");
            if (otherParams != null && otherParams.size() > 0) {
                for (String key : otherParams.keySet()) {
                    linkGenerator.addParameter(key, otherParams.getString(key));
                }
            }
        }

        // Link generation is asynchronous. The callback receives either the inviteLink with code
        // 200, or a 400 carrying the SDK's error message.
        linkGenerator.generateLink(context, new LinkGenerator.ResponseListener() {
            @Override
            public void onResponse(String inviteLink) {
                JSONObject result = new JSONObject();
                result.put("code", 200);
                result.put("inviteLink", inviteLink);
                result.put("msg", "success");
                CallbackUtil.handleCallback(callback, result);
            }

            @Override
            public void onResponseError(String errorMsg) {
                CallbackUtil.handleCallback(callback, 400, "error: " + errorMsg);
            }
        });
    }

    /**
     * 自定义 app invite onelink id。
     *
     * @param oneLinkId onelink id
     */
    @JSMethod(uiThread = false)
    public void setAppInviteOneLinkId(String oneLinkId) {
        // The emptiness check uses the trimmed id, but the untrimmed original is what gets passed
        // to the SDK. setCustomerUserId, setAppId and setImei follow the same pattern.
        if (!TextUtils.isEmpty(oneLinkId.trim())) {
            AppsFlyerLib.getInstance().setAppInviteOneLink(oneLinkId);
        }
    }


    /**
     * 设置是否收集 android ID。
     */
    @JSMethod(uiThread = false)
    public void setCollectAndroidID(boolean collectAndroidID) {
        AppsFlyerLib.getInstance().setCollectAndroidID(collectAndroidID);
    }

    /**
     * 设置是否收集 IMEI
     */
    @JSMethod(uiThread = false)
    public void setCollectIMEI(boolean collectIMEI) {
        AppsFlyerLib.getInstance().setCollectIMEI(collectIMEI);
    }

    /**
     * 设置用户自定义id
     */
    @JSMethod(uiThread = false)
    public void setCustomerUserId(String userId) {
        if (!TextUtils.isEmpty(userId.trim())) {
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
        }
    }

    /**
     * 事件记录
     */
    @JSMethod(uiThread = false)
    public void logEvent(JSONObject data, final UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            // A missing eventName makes trim() throw, and the catch block turns that into a 400
            // reply.
            String eventName = data.getString("eventName");
            JSONObject eventParams = null;
            if (data.containsKey("eventParams")) {
                eventParams = data.getJSONObject("eventParams");
            }
            // An event needs a non-blank name and at least one parameter. For example,
            // {eventName:"purchase"} without eventParams is rejected with 400 before anything is
            // sent.
            if (TextUtils.isEmpty(eventName.trim()) || eventParams == null || eventParams.size() <= 0) {
                CallbackUtil.handleCallback(callback, 400, "event param cannot be empty!");
                return;
            }
            // Parameters are copied into an ArrayMap because logEvent takes a Map<String, Object>.
            // Values keep their parsed JSON types, so a number stays a number and a nested object
            // stays a JSONObject.
            Map<String, Object> eventValue = new ArrayMap<>();
            for (String key : eventParams.keySet()) {
                eventValue.put(key, eventParams.get(key));
            }

            // The callback receives exactly one reply from this listener: 200 on success, or 400
            // with the SDK's errorCode and errorMsg under data.
            AppsFlyerLib.getInstance().logEvent(context, eventName, eventValue,
                    new AppsFlyerRequestListener() {
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            JSONObject result = new JSONObject();
                            result.put("code", 400);
                            result.put("msg", "logEvent failed");
                            JSONObject obj = new JSONObject();
                            obj.put("errorCode", errorCode);
                            obj.put("errorMsg", errorMsg);
                            result.put("data", obj);
                            CallbackUtil.handleCallback(callback, result);
                        }

                        @Override
                        public void onSuccess() {
                            CallbackUtil.handleCallback(callback, 200, "logEvent success.");
                        }
                    });


        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("code", 400);
            result.put("msg", "error: " + e.getMessage());
            CallbackUtil.handleCallback(callback, result);
            e.printStackTrace();
        }
    }

    /**
     * @param appId app id
     */
    @JSMethod(uiThread = false)
    public void setAppId(String appId) {
        if (!TextUtils.isEmpty(appId.trim())) {
            AppsFlyerLib.getInstance().setAppId(appId);
        }
    }

    /**
     * 如果APP是预安装APP，返回true，否则false
     */
    @JSMethod(uiThread = false)
    public boolean isPreInstalledAp() {
        return AppsFlyerLib.getInstance().isPreInstalledApp(mUniSDKInstance.getContext());
    }

    /**
     * 设置是否禁用网络数据搜集功能
     */
    @JSMethod(uiThread = false)
    public void setDisableNetworkData(boolean isDisableNetworkData) {
        AppsFlyerLib.getInstance().setDisableNetworkData(isDisableNetworkData);
    }

    /**
     * 设置用户的IMEI
     *
     * @param imei device imei
     */
    @JSMethod(uiThread = false)
    public void setImei(String imei) {
        if (!TextUtils.isEmpty(imei.trim())) {
            AppsFlyerLib.getInstance().setImeiData(imei);
        }
    }

    /**
     * 设置用户的oaid
     *
     * @param oaid device oaid
     */
    @JSMethod(uiThread = false)
    public void setOaId(String oaid) {
        // oaid must not be null. A blank value is ignored.
        if (!TextUtils.isEmpty(oaid.trim())) {
            AppsFlyerLib.getInstance().setOaidData(oaid);
        }
    }

    /**
     * 跟踪邀请数量
     *
     * @param channel     渠道
     * @param otherParams 额外参数
     */
    @UniJSMethod
    public void logInvite(String channel, JSONObject otherParams) {
        // Empty values are dropped before logging. For example, {a:"1", b:""} sends only a. If
        // every value is empty, an empty map is passed rather than null; null is used only when
        // otherParams itself is null or has no keys.
        if (otherParams != null && otherParams.size() > 0) {
            Map<String, String> params = new HashMap<>();
            for (String key : otherParams.keySet()) {
                String value = otherParams.getString(key);
                if (!TextUtils.isEmpty(value)) {
                    params.put(key, value);
                }
            }
            ShareInviteHelper.logInvite(mUniSDKInstance.getContext(), channel, params);
        } else {
            ShareInviteHelper.logInvite(mUniSDKInstance.getContext(), channel, null);
        }
    }

    /**
     * 设置货币代码
     * currency three-letter code according to ISO 4217 format
     */
    @UniJSMethod
    public void setCurrencyCode(String currencyCode) {
        // The code is forwarded without any format check.
        AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
    }

    /**
     *  OneLink自定义域名支持
     * <p>
     * domains Array of custom domains to set
     */
    @UniJSMethod
    public void setOneLinkCustomDomain(List<String> domains) {
        // Because the array is sized to the list, toArray fills it in place, in list order.
        String[] domainArray = new String[domains.size()];
        domains.toArray(domainArray);
        AppsFlyerLib.getInstance().setOneLinkCustomDomain(domainArray);
    }


    /**
     * stop AppsFlyer tracking if needed by publisher
     *
     * @param isStopTracking true - stop all events from sending to server. false - resume sending.
     */
    @UniJSMethod
    public void stop(boolean isStopTracking) {
        AppsFlyerLib.getInstance().stop(isStopTracking, mUniSDKInstance.getContext());
    }

    /**
     * update Server Uninstall Token
     *
     * @param token app push token
     */
    @UniJSMethod
    public void updateServerUninstallToken(String token) {
        // The push token is passed on without any blank check, unlike the string setters above.
        AppsFlyerLib.getInstance().updateServerUninstallToken(mUniSDKInstance.getContext(), token);
    }
}

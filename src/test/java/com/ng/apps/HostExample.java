/*
 * Plays the uni-app host for the plugin under Robolectric, using package.json to find the hook
 * class and the first plugin's module class. The steps run in this order: the optional manifest
 * key is set, the hook's onCreate runs, a page opens with an optional deep-link intent, and the
 * module is built with that page as its instance. After that, each non-blank line of the calls
 * file invokes one JS-exposed method, and the results are printed.
 */
package com.ng.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * The example: plays the uni-app host for this plugin under Robolectric. It reads package.json, starts the hook,
 * opens a page, creates the module and calls its JS methods from the lines of -Dcalls=FILE,
 * each `methodName [JSON array of arguments]`. Run: mvn -q test -Dtest=HostExample -Dcalls=FILE [-Ddevkey=KEY] [-Ddeeplink=URI]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // package.json is read from the working directory, and only its _dp_nativeplugin.android
        // block is used.
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), "UTF-8"))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        Application application = RuntimeEnvironment.getApplication();
        String devKey = System.getProperty("devkey");
        // Without -Ddevkey the manifest meta-data is left as it is, so the hook may find no key.
        if (devKey != null) {
            Bundle metaData = new Bundle();
            metaData.putString("AF_DEV_KEY", devKey);
            shadowOf(application.getPackageManager())
                    .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
        }
        // The hook class needs a public no-argument constructor, because newInstance is what
        // creates it.
        UniAppHookProxy hook = (UniAppHookProxy) Class.forName(android.getString("hooksClass")).newInstance();
        hook.onCreate(application);

        Intent intent = new Intent(application, Activity.class);
        if (System.getProperty("deeplink") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("deeplink")));
        }
        Activity page = Robolectric.buildActivity(Activity.class, intent).setup().get();
        // Lets the SDK react to the hook start and page launch for about one second before any
        // calls run.
        runMainLooper(10);
        // Only the first plugin entry is used.
        String moduleClass = android.getJSONArray("plugins").getJSONObject(0).getString("class");
        UniModule module = (UniModule) Class.forName(moduleClass).newInstance();
        // Both instance fields point at the same page instance, as the host sets them.
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(page);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.trim().isEmpty()) {
                call(module, line.trim());
            }
        }
        // Waits about five more seconds so that asynchronous replies still get printed.
        runMainLooper(50);
    }

    /**
     * Each round sleeps 100 ms of real time for the SDK's threads, then moves the paused main
     * looper on by 100 ms, so 10 rounds is about one second.
     */
    private static void runMainLooper(int tenthsOfSecond) throws InterruptedException {
        for (int i = 0; i < tenthsOfSecond; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void call(UniModule module, String line) throws Exception {
        // The method name is the first token; for example, setAppId ["app-1"] gives setAppId with
        // the argument list ["app-1"].
        final String name = line.split("\\s+", 2)[0];
        JSONArray args = line.contains(" ") ? JSON.parseArray(line.substring(name.length())) : new JSONArray();
        // getMethods includes inherited public methods, and the first one with a matching name is
        // used, so overloads are not told apart.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            if (!method.isAnnotationPresent(UniJSMethod.class) && !method.isAnnotationPresent(JSMethod.class)) {
                System.out.println(name + ": not exposed to JS");
                return;
            }
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            // Callback parameters get a printing callback and use up no JSON argument, so next
            // only moves for other parameters. For example, initSdk(JSONObject, UniJSCallback)
            // with [{"appDevKey":"k"}] takes the object as argument 0 and the printer as argument
            // 1.
            for (int i = 0, next = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    values[i] = (UniJSCallback) data -> System.out.println(name + " -> " + JSON.toJSONString(data));
                } else {
                    // Each JSON argument is converted to the declared generic type of its
                    // parameter.
                    values[i] = args.getObject(next++, types[i]);
                }
            }
            Object result = method.invoke(module, values);
            if (method.getReturnType() != void.class) {
                System.out.println(name + " -> " + JSON.toJSONString(result));
            }
            return;
        }
        System.out.println(name + ": no such method");
    }
}

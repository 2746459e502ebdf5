package com.ng.apps;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK follows the first application that starts it in a process, so this runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerAppProxyTest extends HostedModule {

    @Test
    public void deepLinkOfTheOpeningIntentIsReplayed() throws Exception {
        host("key1", new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open?deep_link_value=shoes"), app, Activity.class));
        waitFor(() -> AppsFlyerAppProxy.mDeepLinkData != null);
        module.setOnDeepLinkListener(record);
        assertEquals("shoes", reply(0).getString("deep_link_value"));
    }
}

// Stand-in for the uni-app SDK: the base of a JS module; the host sets both instances to the page's.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public UniSDKInstance mWXSDKInstance;
}

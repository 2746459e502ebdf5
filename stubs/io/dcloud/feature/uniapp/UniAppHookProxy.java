// Stand-in for the uni-app SDK: the application hook that the host creates at app start for a plugin's hooksClass.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {

    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}

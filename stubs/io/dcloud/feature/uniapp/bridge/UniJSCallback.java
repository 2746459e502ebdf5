// Stand-in for the uni-app SDK: a JS callback; invokeAndKeepAlive replies and keeps it for later replies.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invokeAndKeepAlive(Object data);
}

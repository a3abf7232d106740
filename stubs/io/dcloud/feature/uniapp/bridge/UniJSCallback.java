// Stand-in for the uni-app runtime SDK (the host that loads this module), which no registry here serves.
package io.dcloud.feature.uniapp.bridge;

/**
 * Answers a JavaScript call; invokeAndKeepAlive keeps the callback usable for later answers.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}

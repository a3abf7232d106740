// Stand-in for the uni-app runtime SDK (the host that loads this module), which no registry here serves.
package io.dcloud.feature.uniapp.common;

/**
 * Base of a native module; the host sets mUniSDKInstance and reports the page's lifecycle.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}

// Stand-in for the uni-app runtime SDK (the host that loads this module), which no registry here serves.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * The page instance the host hands to each module.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

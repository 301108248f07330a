// Stand-in for the maker's web redirect library, whose server can't be had: the command block
// list URL comes from the system property "webredirect.blocklist.url", and there is none when it
// is unset.
package com.fennolor.ossrv.webredirect;

import android.content.Context;

public class CentralWebRedirect {
    public static final String BLOCK_LIST_URL_PROPERTY = "webredirect.blocklist.url";

    private static CentralWebRedirect sInstance;

    public static synchronized CentralWebRedirect instance() {
        if (sInstance == null) {
            sInstance = new CentralWebRedirect();
        }
        return sInstance;
    }

    public void init(Context context, String appName) {
    }

    public String getCommandBlockListURL() {
        return System.getProperty(BLOCK_LIST_URL_PROPERTY);
    }
}

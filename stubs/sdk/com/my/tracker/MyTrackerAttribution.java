// Stand-in for the MyTracker SDK's attribution data: a deeplink. Not the real SDK.
package com.my.tracker;

public class MyTrackerAttribution {
    private final String deeplink;

    public MyTrackerAttribution(String deeplink) {
        this.deeplink = deeplink;
    }

    public String getDeeplink() {
        return deeplink;
    }

    @Override
    public String toString() {
        return "deeplink=" + deeplink;
    }
}

// Stand-in for the MyTracker SDK's configuration: keeps what it is given. Not the real SDK.
package com.my.tracker;

public class MyTrackerConfig {
    public int region;
    public boolean autotrackingPurchaseEnabled = true;
    public int bufferingPeriod;

    public void setRegion(int region) {
        this.region = region;
    }

    public void setAutotrackingPurchaseEnabled(boolean enabled) {
        this.autotrackingPurchaseEnabled = enabled;
    }

    public void setBufferingPeriod(int seconds) {
        this.bufferingPeriod = seconds;
    }
}

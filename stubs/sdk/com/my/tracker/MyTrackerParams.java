// Stand-in for the MyTracker SDK's user parameters: keeps what it is given. Not the real SDK.
package com.my.tracker;

public class MyTrackerParams {
    public String customUserId;
    public String lang;

    public void setCustomUserId(String customUserId) {
        this.customUserId = customUserId;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}

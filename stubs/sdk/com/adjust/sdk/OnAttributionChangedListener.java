// Stand-in for the Adjust SDK's attribution listener. Not the real SDK.
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}

// Stand-in for the Adjust SDK's event: keeps its token, revenue and order id. Not the real SDK.
package com.adjust.sdk;

public class AdjustEvent {
    public String eventToken;
    public double revenue;
    public String currency;
    public String orderId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}

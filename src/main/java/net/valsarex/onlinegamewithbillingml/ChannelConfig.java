/*
 * Holds the attribution fields for one install source, each defaulting to "", plus an integer
 * source type that maps to a short source name.
 */
package net.valsarex.onlinegamewithbillingml;

public class ChannelConfig {
    public String channelId = "";
    public String extra = "";
    public String friend = "";
    public String url = "";
    public String source = "";
    public String appbrain = "";
    public String referrer = "";

    public int sourceType;

    public ChannelConfig(int sourceType){
        this.sourceType = sourceType;
    }

    /**
     * Accepts one to six digits with no leading zero. For example, "216" passes, while "0" and
     * "1234567" fail.
     */
    public boolean isValidChannelId(){
        return channelId != null &&
                !channelId.equals("") &&
                channelId.matches("[1-9][0-9]{0,5}");
    }

    public String getSourceName(){
        return sourceNameOf(sourceType);
    }

    /**
     * Type 1 maps to "google" and 2 to "adjust". Any other value, including 0, maps to "default".
     */
    public static String sourceNameOf(int sourceType) {
        switch (sourceType) {
            case 2:
                return "adjust";
            case 1:
                return "google";
            default:
                return "default";
        }
    }
}

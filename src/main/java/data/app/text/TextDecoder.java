/*
 * Identity helper: decode hands back the very string it receives, null included.
 */
package data.app.text;

//Returns the text as it is: nothing is decoded here
public class TextDecoder {
    public static String decode(String text) {
        return text;
    }
}

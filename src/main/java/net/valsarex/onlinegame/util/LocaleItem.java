/*
 * Plain holder for one selectable language entry; the fields are public, mutable and set by the
 * constructor in parameter order.
 */
package net.valsarex.onlinegame.util;

//Language version: code, package of an external version ("" for internal), title and mark
public class LocaleItem {
    public String code;
    public String packageName;
    public String title;
    public String mark;

    public LocaleItem(String code, String packageName, String title, String mark) {
        this.code = code;
        this.packageName = packageName;
        this.title = title;
        this.mark = mark;
    }
}

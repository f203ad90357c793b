/*
 * Appends a query parameter, using "?" when the url has none yet and "&" otherwise; for example
 * "a?x=1" with y,2 gives "a?x=1&y=2".
 */
package cat.util;

public class MiscUtil {

    /** Appends name=value to the url's query; value is taken as already encoded. */
    public static String addURLQueryParam(String url, String name, String value){
        return url + (url.indexOf('?') < 0 ? "?" : "&") + name + "=" + value;
    }
}

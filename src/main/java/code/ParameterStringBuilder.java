/*
 * Builds a URL-encoded query string from a parameter map, keeping the map's iteration order.
 */
package code;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ParameterStringBuilder {

    //Costruisce la stringa k=v&k2=v2 con chiavi e valori codificati in UTF-8
    public static String getParamsString(Map<String, String> params) {
        StringBuilder ris = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every pair except the first, so {"a b": "x&y"} gives
            // a+b=x%26y, with a space encoded as '+'.
            if (ris.length() > 0) {
                ris.append("&");
            }
            ris.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            ris.append("=");
            ris.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return ris.toString();
    }
}

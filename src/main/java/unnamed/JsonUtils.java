package unnamed;

import org.json.JSONObject;

public class JsonUtils {
    /**
     * True when the key is present with a value other than null.
     */
    public static boolean hasKey(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }
}

package pro.userx.server.model.request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A custom event an app sends: its name and its parameters. The device id, value and extra
 * object the callers pass are not read by anything.
 */
public class ClientParamsRequest {
    private final String name;
    private final Map<String, String> params;

    public ClientParamsRequest(String deviceId, float value, Object extra, String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    public ClientParamsRequest(String deviceId, float value, Object extra, String name) {
        this(deviceId, value, extra, name, Collections.<String, String>emptyMap());
    }

    public ClientParamsRequest(String deviceId, float value, Object extra, String name, String key, String paramValue) {
        this(deviceId, value, extra, name, new HashMap<String, String>());
        params.put(key, paramValue);
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }
}

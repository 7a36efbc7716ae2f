package unnamed;

import java.util.HashMap;

/**
 * A gateway request: where it is posted and the form parameters it carries.
 */
public abstract class BaseRequest {
    public abstract String getUrl();

    public abstract HashMap<String, String> buildParams();
}

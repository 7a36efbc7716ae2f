/*
 * Base for keyed entities: stores the numeric tbId and makes every concrete subclass supply a
 * string key through getKey.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
public abstract class Entity {

    @SerializedName("tbId")
    protected int tbId;

    protected Entity(int tbId) {
        this.tbId = tbId;
    }

    public int getTbId() {
        return tbId;
    }

    public abstract String getKey();

    public enum EntityType {
        Contact,
        Group,
        Network,
    }
}

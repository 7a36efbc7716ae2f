/*
 * Named entry with an id, an active flag and a timestamp; it reports itself expired when it is
 * inactive or when its timestamp is more than a day old.
 */
package unnamed;

import java.util.Date;

public class ExpiringEntry
{
    private int id;
    private String name;
    private long timestamp;
    private boolean active;

    /**
     * 86,400,000 ms, one day.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

    public ExpiringEntry(int id, String name) {
        this.id = id;
        this.name = name;
        // The timestamp stays 0 here, so a new entry counts as expired until setTimestamp or
        // update gives it a recent time.
        this.active = true;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean isExpired()
    {
        if (this.active) {
            Date now = new Date();
            long time = now.getTime();
            // The comparison is strict, so an entry that is exactly one day old is not yet
            // expired.
            if (time - this.timestamp > DAY_MILLIS) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void update(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

}

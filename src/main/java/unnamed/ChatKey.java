/*
 * Identifies a conversation by an int id plus a group flag, with no setters, renders it as a
 * string key and serves as a hash key.
 */
package unnamed;

public class ChatKey {
    private boolean group;
    private int id;


    public ChatKey(int id, boolean group) {
        this.id = id;
        this.group = group;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the group
     */
    public boolean isGroup() {
        return group;
    }

    /**
     * Prefixes the id with GP for a group and IN otherwise, so id 42 gives GP42 or IN42; the other
     * three formatters build the same string.
     */
    public static String formatKey(int id, boolean group) {
        return (group ? "GP" : "IN") + id;
    }

    public String toKey() {
        return (this.group ? "GP" : "IN") + this.id;
    }

    public static String formatKeyFor(int id, boolean group) {
        return (group ? "GP" : "IN") + id;
    }

    public String describeKey() {
        return (this.group ? "GP" : "IN") + this.id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        final ChatKey other = (ChatKey) obj;
        if (id != other.id)
            return false;
        if (group != other.group)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses both fields that equals compares; id 5 as a group hashes to 31*5+1 = 156, and as an
        // individual to 155.
        return 31 * id + (group ? 1 : 0);
    }
}

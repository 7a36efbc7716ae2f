/*
 * Shared base for the group, network and user configurations. It holds role definitions keyed by
 * role id, a map from each permission name to the role ids that hold it, custom fields keyed by
 * name, and a list of property names. Permission checks read only permissionToRoles. Custom-field
 * writes are synchronized on the instance, but reads are not.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class ConfigBase {
    @SerializedName("permissionRoleMapping")
    protected HashMap<Integer, PermissionRole> permissionRoles;
    @SerializedName("permissionToPermissionRolesMapping")
    protected HashMap<String, ArrayList<Integer>> permissionToRoles;
    @SerializedName("customFieldsMapping")
    protected HashMap<String, CustomField> customFields;
    @SerializedName("properties")
    protected ArrayList<String> properties;

    /**
     * Starts every collection empty, so lookups on a default-built config return false or null
     * instead of throwing.
     */
    protected ConfigBase() {
        this.permissionRoles = new HashMap<>();
        this.permissionToRoles = new HashMap<>();
        this.customFields = new HashMap<>();
        this.properties = new ArrayList<>();
    }

    protected ConfigBase(HashMap<Integer, PermissionRole> hashMap, HashMap<String, ArrayList<Integer>> hashMap2, HashMap<String, CustomField> hashMap3, ArrayList<String> arrayList) {
        this.permissionRoles = hashMap;
        this.permissionToRoles = hashMap2;
        this.customFields = hashMap3;
        this.properties = arrayList;
    }

    /**
     * Grants only when the permission is mapped and its id list contains i. For example,
     * "HIDE_INFO" -> [1,3] grants role 3 but refuses role 2, and an unmapped permission is always
     * refused. The int is boxed, so contains compares Integer values.
     */
    public boolean isPermissionGranted(int i, String str) {
        if (this.permissionToRoles.containsKey(str)) {
            return this.permissionToRoles.get(str).contains(i);
        }
        return false;
    }

    /**
     * put replaces any field already stored under the same key.
     */
    public synchronized void putCustomField(String str, CustomField customField) {
        this.customFields.put(str, customField);
    }

    public synchronized void removeCustomField(String str) {
        this.customFields.remove(str);
    }

    public CustomField getCustomField(String str) {
        return this.customFields.get(str);
    }

    /**
     * Returns a fresh copy, so callers can change it without touching the map. getCustomFieldMap
     * and getProperties hand out the live collections instead.
     */
    public ArrayList<CustomField> getCustomFields() {
        return new ArrayList<>(this.customFields.values());
    }

    public ArrayList<String> getCustomFieldKeys() {
        return new ArrayList<>(this.customFields.keySet());
    }

    public HashMap<String, CustomField> getCustomFieldMap() {
        return this.customFields;
    }

    public ArrayList<String> getProperties() {
        return this.properties;
    }

    public HashMap<Integer, PermissionRole> getPermissionRoles() {
        return this.permissionRoles;
    }
}

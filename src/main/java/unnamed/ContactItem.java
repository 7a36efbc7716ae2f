/*
 * Holds one contact's name, phone and email plus a preview path, name and description, all as
 * mutable strings read and written through plain getters and setters. MultiContactSendingTask
 * turns a non-empty preview name or description into an indexed request parameter.
 */
package unnamed;

public class ContactItem {
    private String contactName;
    private String phone;
    private String email;

    /**
     * Only checked for emptiness when sending: a non-empty value adds a preview part, but the
     * uploaded thumbnail is read from a temp path built from the item's index, not from this
     * string.
     */
    private String previewPath;
    private String previewName;
    private String previewDescription;

    /**
     * Leaves phone, email and every preview field null.
     */
    public ContactItem(String contactName) {
        this.contactName = contactName;
    }

    public ContactItem(String contactName, String phone, String email, String previewPath, String previewName, String previewDescription) {
        this.contactName = contactName;
        this.phone = phone;
        this.email = email;
        this.previewPath = previewPath;
        this.previewName = previewName;
        this.previewDescription = previewDescription;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public String getPreviewName() {
        return previewName;
    }

    public void setPreviewName(String previewName) {
        this.previewName = previewName;
    }

    public String getPreviewDescription() {
        return previewDescription;
    }

    public void setPreviewDescription(String previewDescription) {
        this.previewDescription = previewDescription;
    }
}

package unnamed;

/**
 * Billing row showing the billing e-mail.
 */
public final class EmailItem extends BillingBaseItem {
    private String email;

    public EmailItem(String email) {
        this.email = email;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }
}

/*
 * Holds the module name strings; paymentModule is the one AppSettings removes from the available
 * module list.
 */
package unnamed;

public class ModuleNames {
    public static final String homeModule = "home";
    public static final String organizationModule = "organization";
    public static final String workflowModule = "workflow";
    public static final String paymentModule = "payment";
    public static final String noticeModule = "notice";
}

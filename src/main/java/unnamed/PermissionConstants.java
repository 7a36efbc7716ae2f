/*
 * Holds one custom permission name as a constant in a nested class.
 */
package unnamed;

public final class PermissionConstants {
  public static final class CredentialPermission {
    public static final String credentialPermission = "com.zungfu.teamwork.permission.CREDENTIAL";
  }
}

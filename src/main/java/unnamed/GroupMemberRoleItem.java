/*
 * ChatItem pairing a Contact with an int permission. Both are given at construction and can be
 * replaced through setters, and the permission value is stored without any range check.
 */
package unnamed;

public final class GroupMemberRoleItem
  extends ChatItem
{
  private int permission;
  private Contact contact;
  
  public final int getPermission()
  {
    return permission;
  }
  
  public final Contact getContact()
  {
    return contact;
  }
  
  public final void setPermission(int permission)
  {
    this.permission = permission;
  }
  
  public final void setContact(Contact contact)
  {
    this.contact = contact;
  }
  
  public GroupMemberRoleItem(Contact contact, int permission)
  {
    this.contact = contact;this.permission = permission;
  }
}

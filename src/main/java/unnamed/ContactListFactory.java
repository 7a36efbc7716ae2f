/*
 * Builds the item lists that pickers show by asking a manager for the session user's data,
 * filtering it, wrapping each entry that passes in a list item, and sorting by name when asked.
 * Every manager lookup is keyed on the session's getTbId value, so each result is scoped to that
 * one user. Network and group lists keep only entries where that user's membership value is above
 * zero. User lists take recipient IDs from the network manager, remove ignored IDs and turn the
 * rest into contacts through the contact manager. Each call builds and returns a new list.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactListFactory {

    /**
     * Returns one NetworkItem per active network whose members map gives the session user a
     * positive value. A missing entry (null) or a value of zero or less leaves the network out.
     * For example, with members {7: 1, 9: 0}, user 7 gets the network and user 9 does not.
     */
    public static ArrayList<NetworkItem> listNetworks(ConnectionProfile session, NetworkManager networkManager, boolean sort) {
        ArrayList<NetworkItem> list = new ArrayList<>();
        ArrayList<Network> allNetworks = networkManager.getActiveNetworkList(session.getTbId());

        for (Network network : allNetworks) {
            Integer membership = network.getMembersList().get(session.getTbId());

            if ((membership != null) && (membership > 0)) {
                list.add(new NetworkItem(network));
            }
        }

        // Sorting happens in place on the new list; with sort false the items keep the order
        // getActiveNetworkList returned.
        if (sort) {
            Collections.sort(list, new Comparator<NetworkItem>() {
                @Override
                public int compare(NetworkItem n1, NetworkItem n2) {
                    // compareToIgnoreCase puts "alpha" before "Beta"; names must be non-null for
                    // the sort to run.
                    return n1.getNetwork().getName().compareToIgnoreCase(n2.getNetwork().getName());
                }
            });
        }

        return list;
    }

    /**
     * Same membership rule as listNetworks, but it reads getGroupList rather than an active-only
     * list, so groups flagged as deleted must be left out separately.
     */
    public static ArrayList<GroupItem> listGroups(ConnectionProfile session, GroupManager groupManager, boolean sort) {
        ArrayList<GroupItem> list = new ArrayList<>();
        ArrayList<Group> allGroups = groupManager.getGroupList(session.getTbId());

        for (Group group : allGroups) {
            Integer membership = group.getMembersList().get(session.getTbId());

            // A group needs a positive membership value and must not be deleted; both conditions
            // are checked on every group.
            if ((membership != null) && (membership > 0) && !group.isDeleted()) {
                list.add(new GroupItem(group));
            }
        }

        // Case-insensitive name order, the same as the network list.
        if (sort) {
            Collections.sort(list, new Comparator<GroupItem>() {
                @Override
                public int compare(GroupItem lhs, GroupItem rhs) {
                    return lhs.getGroup().getName().compareToIgnoreCase(rhs.getGroup().getName());
                }
            });
        }

        return list;
    }

    /**
     * Like listGroups, but also drops groups where the user's membership level has all three block
     * permissions granted in the session user's group config. For example, a group that blocks
     * text and voice but not images is still listed.
     */
    public static ArrayList<GroupItem> listUnblockedGroups(ConnectionProfile session, ConfigManager configManager, GroupManager groupManager, boolean sort) {
        ArrayList<GroupItem> list = new ArrayList<>();
        ArrayList<Group> allGroups = groupManager.getGroupList(session.getTbId());

        for (Group group : allGroups) {
            // Stays false when the user has no membership entry; that group is dropped anyway by
            // the null check below.
            boolean relayBlocked = false;

            Integer membership = group.getMembersList().get(session.getTbId());

            if (membership != null) {
                GroupConfig groupConfig = configManager.getGroupConfig(session.getTbId());

                // The permission lookup uses the membership value from this group's members map as
                // the level to check.
                boolean textBlocked = groupConfig.isPermissionGranted(membership, "BLOCK_TEXT");
                boolean voiceBlocked = groupConfig.isPermissionGranted(membership, "BLOCK_VOICE");
                boolean imageBlocked = groupConfig.isPermissionGranted(membership, "BLOCK_IMAGE");

                // Only a full block of text, voice and image drops the group; any single type
                // still allowed keeps it.
                relayBlocked = (textBlocked && voiceBlocked && imageBlocked);
            }

            // Same membership and deleted checks as listGroups, plus the block result from above.
            if ((membership != null) && (membership > 0) && !group.isDeleted() && !relayBlocked) {
                list.add(new GroupItem(group));
            }
        }

        if (sort) {
            Collections.sort(list, new Comparator<GroupItem>() {
                @Override
                public int compare(GroupItem lhs, GroupItem rhs) {
                    return lhs.getGroup().getName().compareToIgnoreCase(rhs.getGroup().getName());
                }
            });
        }

        return list;
    }

    /**
     * Returns contacts reachable as message recipients in the given networks that have a non-empty
     * value in at least one custom field of the given type. Each item carries only those matched
     * fields, each holding that contact's value.
     */
    public static ArrayList<MatchedContactItem> listUsersWithField(ConnectionProfile session, ConfigManager configManager, NetworkManager networkManager, ContactManager contactManager, ArrayList<Integer> networkIds, String fieldType, boolean sort) {
        ArrayList<MatchedContactItem> list = new ArrayList<>();

        NetworkConfig networkConfig = configManager.getNetworkConfig(session.getTbId());
        UserConfig userConfig = configManager.getUserConfig(session.getTbId());
        ArrayList<Integer> recipients;

        // A 0 anywhere in networkIds stands for all active networks: the IDs are taken from the
        // keys of getActiveNetworks and replace the given list, even if it holds other IDs too.
        if (networkIds.contains(0)) {
            ArrayList<Integer> networkIdList = new ArrayList<>(networkManager.getActiveNetworks(session.getTbId()).keySet());
            recipients = networkManager.listMessageRecipients(session.getTbId(), networkConfig, networkIdList);
        } else {
            recipients = networkManager.listMessageRecipients(session.getTbId(), networkConfig, networkIds);
        }

        ArrayList<Contact> contactList = contactManager.getContacts(session, userConfig, recipients, true);
        ArrayList<CustomField> customFieldConfig = userConfig.getCustomFields();
        ArrayList<CustomField> fields = new ArrayList<>();

        // The field type must match exactly, with case counted; if no configured field has this
        // type, the result is empty.
        for (CustomField field : customFieldConfig) {
            if (field.getType().equals(fieldType)) {
                fields.add(field);
            }
        }

        for (Contact contact : contactList) {
            // Contacts with no custom field values are skipped without looking at each field.
            if ((fields.size() > 0) && (contact.getCustomFieldsMapping().size() > 0)) {
                ArrayList<CustomField> matchedFields = new ArrayList<>();

                for (CustomField field : fields) {
                    // The contact's mapping is looked up by field ID.
                    String value = contact.getCustomFieldsMapping().get(field.getId());

                    // isEmpty treats null and "" alike, so an unset field and a blank one are both
                    // unmatched.
                    if (!TextUtils.isEmpty(value)) {
                        // Builds a new CustomField from the config field's id, name, type and
                        // protected flag, with this contact's value.
                        matchedFields.add(new CustomField(field.getId(), field.getName(), field.getType(), field.isProtected(), value));
                    }
                }

                // A contact with values only in fields of other types produces no item.
                if (matchedFields.size() > 0) {
                    list.add(new MatchedContactItem(contact, matchedFields));
                }
            }
        }

        // Sorted by contact display name, ignoring case.
        if (sort) {
            Collections.sort(list, new Comparator<MatchedContactItem>() {
                @Override
                public int compare(MatchedContactItem lhs, MatchedContactItem rhs) {
                    return lhs.getContact().getDisplayName().compareToIgnoreCase(rhs.getContact().getDisplayName());
                }
            });
        }

        return list;
    }

    /**
     * Returns a UserItem for each message recipient of the given networks, minus the ignored IDs.
     * Each item's title comes from the app config's userTitleFormat. Unlike listUsersWithField, a
     * 0 in networkIds is not expanded here.
     */
    public static ArrayList<UserItem> listUsers(ConnectionProfile session, ConfigManager configManager, NetworkManager networkManager, ContactManager contactManager, ArrayList<Integer> networkIds, ArrayList<Integer> ignoredRecipients, boolean sort) {
        ArrayList<UserItem> list = new ArrayList<>();
        AppConfig appConfig = configManager.getApplicationConfig(session.getTbId());
        NetworkConfig networkConfig = configManager.getNetworkConfig(session.getTbId());
        UserConfig userConfig = configManager.getUserConfig(session.getTbId());
        ArrayList<Integer> recipients = networkManager.listMessageRecipients(session.getTbId(), networkConfig, networkIds);

        if ((ignoredRecipients != null) && (ignoredRecipients.size() > 0)) {
            // removeAll acts on the list the network manager returned and removes every occurrence
            // of each ignored ID; a null or empty ignore list leaves it as is.
            recipients.removeAll(ignoredRecipients);
        }

        ArrayList<Contact> contactList = contactManager.getContacts(session, userConfig, recipients, true);

        for (Contact contact : contactList) {
            // The title is null when the format is empty, or when it has placeholders and none of
            // them has a value for this contact.
            String title = UserItem.formatTitle(contact, appConfig.getConfigValue("userTitleFormat"));
            list.add(new UserItem(contact, title));
        }

        // Sorted by display name, ignoring case; titles play no part in the order.
        if (sort) {
            Collections.sort(list, new Comparator<UserItem>() {
                @Override
                public int compare(UserItem lhs, UserItem rhs) {
                    return lhs.getContact().getDisplayName().compareToIgnoreCase(rhs.getContact().getDisplayName());
                }
            });
        }

        return list;
    }

    /**
     * Identical to listUsers, except that the candidate IDs come from listGroupCandidates instead
     * of listMessageRecipients.
     */
    public static ArrayList<UserItem> listUsersByNetwork(ConnectionProfile session, ConfigManager configManager, NetworkManager networkManager, ContactManager contactManager, ArrayList<Integer> networkIds, ArrayList<Integer> ignoredRecipients, boolean sort) {
        ArrayList<UserItem> list = new ArrayList<>();
        AppConfig appConfig = configManager.getApplicationConfig(session.getTbId());
        NetworkConfig networkConfig = configManager.getNetworkConfig(session.getTbId());
        UserConfig userConfig = configManager.getUserConfig(session.getTbId());
        ArrayList<Integer> recipients = networkManager.listGroupCandidates(session.getTbId(), networkConfig, networkIds);

        if ((ignoredRecipients != null) && (ignoredRecipients.size() > 0)) {
            recipients.removeAll(ignoredRecipients);
        }

        ArrayList<Contact> contactList = contactManager.getContacts(session, userConfig, recipients, true);

        for (Contact contact : contactList) {
            String title = UserItem.formatTitle(contact, appConfig.getConfigValue("userTitleFormat"));
            list.add(new UserItem(contact, title));
        }

        if (sort) {
            Collections.sort(list, new Comparator<UserItem>() {
                @Override
                public int compare(UserItem lhs, UserItem rhs) {
                    return lhs.getContact().getDisplayName().compareToIgnoreCase(rhs.getContact().getDisplayName());
                }
            });
        }

        return list;
    }

    /**
     * Like listUsers, but IDs come from listIncomingRecipients, and the loop also leaves out
     * contacts blocked by isReplyBlockedByFlag as well as the session user's own contact.
     */
    public static ArrayList<UserItem> listVisibleUsers(ConnectionProfile session, ConfigManager configManager, NetworkManager networkManager, ContactManager contactManager, ArrayList<Integer> networkIds, ArrayList<Integer> ignoredRecipients, boolean sort) {
        ArrayList<UserItem> list = new ArrayList<>();
        AppConfig appConfig = configManager.getApplicationConfig(session.getTbId());
        NetworkConfig networkConfig = configManager.getNetworkConfig(session.getTbId());
        UserConfig userConfig = configManager.getUserConfig(session.getTbId());
        ArrayList<Integer> recipients = networkManager.listIncomingRecipients(session.getTbId(), networkConfig, networkIds);

        if ((ignoredRecipients != null) && (ignoredRecipients.size() > 0)) {
            recipients.removeAll(ignoredRecipients);
        }

        ArrayList<Contact> contactList = contactManager.getContacts(session, userConfig, recipients, true);

        for (Contact contact : contactList) {
            // Both conditions must hold; the session user is dropped even when not blocked.
            if ((!PermissionChecks.isReplyBlockedByFlag(contact)) && (contact.getTbId() != session.getTbId())) {
                String title = UserItem.formatTitle(contact, appConfig.getConfigValue("userTitleFormat"));
                list.add(new UserItem(contact, title));
            }
        }

        if (sort) {
            Collections.sort(list, new Comparator<UserItem>() {
                @Override
                public int compare(UserItem lhs, UserItem rhs) {
                    return lhs.getContact().getDisplayName().compareToIgnoreCase(rhs.getContact().getDisplayName());
                }
            });
        }

        return list;
    }

}

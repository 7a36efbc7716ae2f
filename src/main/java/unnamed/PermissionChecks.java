/*
 * Static checks of whether a user may see or message a contact or see a group. Visibility checks
 * look up the target's id in id lists built from the active groups or networks that GroupManager
 * and NetworkManager return for the user. Reply permission combines role permissions held in a
 * shared network with a per-contact property flag. No state is kept between calls.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionChecks {

    /**
     * True only when the group's id is a key of the active group map returned for contactId.
     */
    public static boolean canSeeGroup(Group group, int contactId,
                                      GroupManager groupManager) {

        ConcurrentHashMap<Integer, Group> activeGroups = groupManager.getActiveGroupMap(contactId);
        List<Integer> activeGroupIds = new ArrayList<>(activeGroups.keySet());

        return activeGroupIds.contains(group.getTbId());
    }

    /**
     * Collects the user's active network ids, asks the manager for the recipients reachable in
     * them, and tests the contact's id against that list.
     */
    public static boolean canSeeContact(Contact contact, int userId,
                                        NetworkManager networkManager, NetworkConfig networkConfig) {

        ConcurrentHashMap<Integer, Network> activeNetworks = networkManager.getActiveNetworks(userId);
        ArrayList<Integer> activeNetworkIds = new ArrayList<>(activeNetworks.keySet());
        List<Integer> activeContacts = networkManager.listMessageRecipients(userId, networkConfig, activeNetworkIds);

        return activeContacts.contains(contact.getTbId());
    }

    public static boolean canReplyToContact(Contact contact, int userId,
                                            NetworkManager networkManager, NetworkConfig networkConfig) {
        // The user id goes in as the recipient and the contact id as the caller, so the role
        // checks below are evaluated with that assignment.
        return hasPrivateMessagePermission(userId, contact.getTbId(), networkConfig,
                networkManager.getActiveNetworkList(userId))
                && !isReplyBlockedByFlag(contact);
    }

    /**
     * Same shape as canSeeContact, but the candidate list comes from listGroupCandidates instead
     * of listMessageRecipients.
     */
    public static boolean canSendMessage(Contact contact, int userId,
                                         NetworkManager networkManager, NetworkConfig networkConfig) {

        ConcurrentHashMap<Integer, Network> activeNetworks = networkManager.getActiveNetworks(userId);
        ArrayList<Integer> activeNetworkIds = new ArrayList<>(activeNetworks.keySet());
        List<Integer> sendMessageList = networkManager.listGroupCandidates(userId, networkConfig, activeNetworkIds);

        return sendMessageList.contains(contact.getTbId());
    }

    /**
     * True only when the contact's properties hold blockReplyToBroadcaster with exactly "Y"; a
     * null or empty map, a missing key or "y" all give false.
     */
    public static boolean isReplyBlockedByFlag(Contact contact) {
        boolean reply = false;
        HashMap<String, String> properties = contact.getPropertiesMapping();
        if (properties != null && properties.size() > 0 &&
                properties.containsKey("blockReplyToBroadcaster") &&
                properties.get("blockReplyToBroadcaster").equals("Y")) {
            reply = true;
        }
        return reply;
    }

    /**
     * Scans the networks for one where both ids hold a positive role and the role permissions
     * allow a private message; the first such network ends the scan, and an empty list gives
     * false.
     */
    public static boolean hasPrivateMessagePermission(int recipient, int caller, NetworkConfig config,
                                                      List<Network> networks) {
        boolean permission = false;
        for (Network network : networks) {
            HashMap<Integer, Integer> members = network.getMembersList();
            Integer recipientRoleObj = members.get(recipient);
            Integer callerRoleObj = members.get(caller);
            // A missing entry or a role of zero or less is treated as not being a member, so that
            // network is skipped.
            if (recipientRoleObj != null && callerRoleObj != null &&
                    recipientRoleObj > 0 && callerRoleObj > 0) {
                // If the recipient's role may send private messages, only the caller's
                // ALLOW_INCOMING_MSG is also needed; for example roles 2 and 3 pass if role 2 has
                // SEND_PRIVATE_MSG and role 3 has ALLOW_INCOMING_MSG.
                if (config.isPermissionGranted(recipientRoleObj, "SEND_PRIVATE_MSG")) {
                    // Now check the caller also has permission.
                    if (config.isPermissionGranted(callerRoleObj, "ALLOW_INCOMING_MSG")) {
                        permission = true;
                        break;
                    }
                } else {
                    // Otherwise the caller's role alone must hold both SEND_PRIVATE_MSG and
                    // ALLOW_INCOMING_MSG.
                    if (config.isPermissionGranted(callerRoleObj, "SEND_PRIVATE_MSG") &&
                            config.isPermissionGranted(callerRoleObj, "ALLOW_INCOMING_MSG")) {
                        permission = true;
                        break;
                    }
                }
            }
        }

        return permission;
    }
}

/*
 * Offers a list of actions on one group member and reports the chosen action to a
 * MemberOptionsListener. The full constructor fills two parallel lists, optionLabels and
 * optionActions, according to which permissions are granted. onCreateDialog shows the labels, and
 * a tap at index which is mapped back to the action string at the same index. The instance is
 * retained across configuration changes, so the member, the group and both lists survive a
 * rotation.
 */
package com.allara.teamwork.ui.group;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.ChatItemWithFlags;
import unnamed.Contact;

public class MemberOptionsDialog extends DialogFragment
{
    static final String ACTION_VIEW = "VIEW";
    static final String ACTION_MESSAGE = "MESSAGE";
    static final String ACTION_REMOVE = "REMOVE";
    static final String ACTION_MAKE_ADMIN = "MAKE_ADMIN";

    Contact member;
    ChatItemWithFlags group;
    ArrayList<String> optionLabels;
    ArrayList<String> optionActions;
    MemberOptionsListener listener;

    /**
     * The system recreates a restored dialog through this constructor; it has no items.
     */
    public MemberOptionsDialog() {
        super();

        // Keeping the instance retained preserves the fields filled by the full constructor, which
        // a plain recreation through this constructor would leave empty.
        setRetainInstance(true);

        optionLabels = new ArrayList<String>();
        optionActions = new ArrayList<String>();
    }

    public MemberOptionsDialog(
            Context context,
            Contact member,
            ChatItemWithFlags group,
            boolean canView,
            boolean canMessage,
            boolean canRemove,
            boolean canPromote,
            boolean canFire
    ) {
        this();

        this.member = member;
        this.group = group;

        // Every option appends a label and an action together, so both lists always have the same
        // length and index i refers to the same option in each.
        if (canView) {
            optionLabels.add(context.getString(R.string.action_item_view) + " " + member.getDisplayName());
            optionActions.add(ACTION_VIEW);
        }

        if (canMessage) {
            optionLabels.add(context.getString(R.string.action_item_message) + " " + member.getDisplayName());
            optionActions.add(ACTION_MESSAGE);
        }

        if (canRemove) {
            optionLabels.add(context.getString(R.string.action_item_remove) + " " + member.getDisplayName());
            optionActions.add(ACTION_REMOVE);
        }

        // These two labels are not followed by the member's name.
        if (canPromote) {
            optionLabels.add(context.getString(R.string.action_promote));
            optionActions.add(ACTION_MAKE_ADMIN);
        }

        if (canFire) {
            optionLabels.add(context.getString(R.string.action_fire));
            optionActions.add(ACTION_MAKE_ADMIN);
        }
    }

    public void setListener(MemberOptionsListener listener)
    {
        this.listener = listener;
    }

    public ChatItemWithFlags getGroup()
    {
        return group;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(optionLabels.toArray(new String[optionLabels.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped index is mapped back through optionActions; with canView false and
                // canMessage true, index 0 is ACTION_MESSAGE.
                String selectedAction = optionActions.get(which);
                switch (selectedAction) {
                    case ACTION_VIEW:
                        // Without a listener a tap only closes the dialog.
                        if (listener != null) {
                            listener.onView(member);
                        }
                        break;
                    case ACTION_MESSAGE:
                        if (listener != null) {
                            listener.onMessage(member);
                        }
                        break;
                    case ACTION_REMOVE:
                        if (listener != null) {
                            listener.onRemove(member);
                        }
                        break;
                    case ACTION_MAKE_ADMIN:
                        if (listener != null) {
                            listener.onMakeAdmin(member);
                        }
                        break;
                }
            }
        });

        return builder.create();
    }

    public static interface MemberOptionsListener {
        void onView(Contact member);
        void onMessage(Contact member);
        void onRemove(Contact member);
        void onMakeAdmin(Contact member);
    }
}

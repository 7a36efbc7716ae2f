/*
 * Manages @-mentions in a chat input field. insertMention lays a MentionSpan over "@name" text. A
 * deletion that touches a mention removes the whole mention in two steps: beforeTextChanged marks
 * the span selected, and afterTextChanged deletes the text of each selected span. Caret moves,
 * touches and taps either jump the caret out of a mention or toggle its selected flag, and
 * collectMentions turns the spans into a TextMessage.Mention. showMentionActionDialog then sends
 * that message in one of three ways: with private notifications to the mentioned users, as is, or
 * after adding those users to the group through an HTTP call.
 */
package com.allara.teamwork.ui.chat.view.mention;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.Group;
import unnamed.ApiHelper;
import unnamed.BaseAPIResponse;
import unnamed.NetworkConfig;
import unnamed.PermissionChecks;
import unnamed.SessionStore;
import unnamed.TextMessage;
import unnamed.User;
import unnamed.UserConfig;

/**
 * Implements the span click listener itself, so every span built in insertMention reports clicks
 * back to onMentionClick here; the selected flag on each span and removedMentionTexts are the
 * state shared between the text-change, selection and click paths.
 */
public class MentionSpanHandler implements MentionSpan.MentionClickListener {

    private static final String TAG = "MentionSpanHandler";
    private OpenEventEditText editText;
    /**
     * Texts of mentions that afterTextChanged is deleting; beforeTextChanged consumes one matching
     * entry instead of selecting the span again, so entries are matched by string and one is
     * removed per match.
     */
    private ArrayList<String> removedMentionTexts = new ArrayList<>();
    /**
     * Set to true at the start of insertMention and back to false at its end; read through
     * isInserting.
     */
    private AtomicBoolean insertingMention = new AtomicBoolean();
    private BaseActivity activity;

    public MentionSpanHandler(BaseActivity activity, OpenEventEditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only deletions proceed: count > after means more characters are removed than inserted.
        // Pure inserts and same-length replacements return here.
        if (count - after <= 0) {
            return;
        }

        Editable editable = this.editText.getText();
        // The spans still stand at their old positions here, so the removed range is taken in the
        // old text too: start+after is where the surviving replacement text ends and start+count
        // where the removed range ends. Example: deleting 3 chars at 10 with no replacement gives
        // the range 10..13.
        int selectionStart = start + after;
        int selectionEnd = start + count;

        // All mention spans in the whole text are checked, not only those near the edit, because
        // the overlap test below decides which are hit.
        MentionSpan[] mentionSpans = editable.getSpans(0, editable.length(), MentionSpan.class);

        if (mentionSpans != null) {
            for (MentionSpan mentionSpan : mentionSpans) {
                int spanStart = editable.getSpanStart(mentionSpan);
                int spanEnd = editable.getSpanEnd(mentionSpan);

                // Taken from the old text, since in this callback the spans still sit at their
                // pre-edit positions.
                String mentionText = editable.toString().substring(spanStart, spanEnd);

                // A span whose text was recorded by afterTextChanged is skipped once, and its
                // entry is dropped so a later deletion can select a span with the same text again.
                if (removedMentionTexts.contains(mentionText)) {
                    removedMentionTexts.remove(mentionText);
                } else if (overlaps(spanStart, spanEnd, selectionStart, selectionEnd)) {
                    // Only marks the span; the actual removal of its text happens in
                    // afterTextChanged once the edit is applied.
                    mentionSpan.setSelected(true);
                }
            }
        }
    }

    /**
     * The parameter is not used; the field's current text is read instead. Every span still marked
     * selected is deleted here, which includes one toggled on by onMentionClick, so any later text
     * change removes a tapped mention.
     */
    public void afterTextChanged(Editable s) {
        Editable editable = this.editText.getText();

        MentionSpan[] mentionSpans = editable.getSpans(0, editable.length(), MentionSpan.class);

        if (mentionSpans != null) {
            for (MentionSpan mentionSpan : mentionSpans) {
                if (mentionSpan.isSelected()) {
                    int spanStart = editable.getSpanStart(mentionSpan);
                    int spanEnd = editable.getSpanEnd(mentionSpan);

                    // A span that is detached (negative offsets) or already empty skips the text
                    // deletion but is still removed from the text below.
                    if (spanStart >= 0 && spanEnd >= 0 && (spanEnd - spanStart) > 0) {
                        // The text is remembered before deletion so the beforeTextChanged call
                        // that this delete fires does not select this span again.
                        removedMentionTexts.add(editable.toString().substring(spanStart, spanEnd));
                        // This delete fires the text watcher again, re-entering beforeTextChanged
                        // with the entry just added.
                        editable.delete(spanStart, spanEnd);
                    }
                    // Removing the span explicitly means it cannot survive as an empty or detached
                    // span after its text is gone.
                    editable.removeSpan(mentionSpan);
                }
            }
        }
    }

    /**
     * True when A's start lies in [startB, endB) or A's end lies in (startB, endB]. Example: span
     * 5..10 and removed range 8..12 give endA 10 inside (8, 12], so true; span 5..10 against
     * 10..12 gives false, since 10 is not below endB... wait, 10 >= 10 and 10 < 12, so the start
     * test is false and the end test 10 > 10 fails, leaving false.
     */
    private boolean overlaps(int startA, int endA, int startB, int endB) {
        return (startA >= startB && startA < endB) || (endA > startB && endA <= endB);
    }

    /**
     * A range selection returns false without touching any span; only a collapsed caret is routed
     * to exitMentionAt.
     */
    public boolean checkSelectionInMention(int selStart, int selEnd) {
        if (selStart == selEnd) {
            return exitMentionAt(selStart);
        }
        return false;
    }

    /**
     * Returns true for every touch action over a mention, so the down and move events are consumed
     * too, while the click itself fires only on ACTION_UP.
     */
    public boolean handleTouch(MotionEvent event) {
        MentionSpan mentionSpan = findMentionAt(event);
        if (mentionSpan != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onMentionClick(mentionSpan);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onMentionClick(MentionSpan mentionSpan) {
        // The caret is first moved to the span's end so it never rests inside the mention, then
        // the selected flag is flipped and the span re-applied so the new state is drawn.
        Editable editable = editText.getText();
        if (editable == null) {
            return;
        }
        int end = editable.getSpanEnd(mentionSpan);
        editText.setSelection(end);

        mentionSpan.setSelected(!mentionSpan.isSelected());
        refreshSpan(editText, mentionSpan);
    }

    public void onDetach() {
    }

    /**
     * Returns null when there is no text or no mention span; otherwise returns a Mention whose
     * span list may be empty if every span failed the checks below.
     */
    public TextMessage.Mention collectMentions() {
        Editable editable = editText.getText();
        if (editable == null) {
            return null;
        }

        MentionSpan[] mentionSpans = editable.getSpans(0, editable.length(), MentionSpan.class);
        TextMessage.Mention mention = null;
        if (mentionSpans != null && mentionSpans.length > 0) {
            ArrayList<TextMessage.Mention.Span> spans = new ArrayList<>();
            for (MentionSpan mentionSpan : mentionSpans) {
                // The member object stored in the span is the one whose start index is updated and
                // which ends up in the returned list.
                TextMessage.Mention.Span span = mentionSpan.getMember();

                int start = editable.getSpanStart(mentionSpan);
                // The end is derived from the display text length, not from the span end. Example:
                // a span at 4 with display text "@ann" gives end 8, and the text 4..8 must read
                // exactly "@ann" to be kept.
                int end = start + span.getDisplayText().length();

                if (start < 0 || end > editable.length() ) {
                    continue;
                }

                String text = editable.subSequence(start, end).toString();

                // skip spans whose text no longer matches the mention
                if (!text.equals(span.getDisplayText())) {
                    continue;
                }
                // Records the span's current position, so edits made since insertMention are
                // reflected in the sent indexes.
                span.setStartIndex(editable.getSpanStart(mentionSpan));
                spans.add(span);
            }

            Collections.sort(spans, new Comparator<TextMessage.Mention.Span>() {
                @Override
                public int compare(TextMessage.Mention.Span lhs,
                                   TextMessage.Mention.Span rhs) {
                    return compareStart(lhs, rhs);
                }

                public int compareStart(TextMessage.Mention.Span lhs,
                                        TextMessage.Mention.Span rhs) {
                    // rhs minus lhs sorts by descending start index, so the mention latest in the
                    // text comes first. Example: starts 2 and 15 are ordered 15, then 2.
                    return rhs.getStartIndex() - lhs.getStartIndex();
                }
            });

            // No notify part is attached to the group message, and the timestamp is the current
            // time in milliseconds.
            mention = new TextMessage.Mention(spans, null, new Date().getTime());
        }
        return mention;
    }

    /**
     * Shows a dialog listing the mentioned users with three actions. Send posts the group message
     * and then privately notifies the reachable users. Cancel posts the message only. Action posts
     * it after adding the users to the group. Only the action button checks canManage. The listed
     * spans come from the spans argument, while the private notifications copy mention.getSpans().
     */
    public void showMentionActionDialog(final Context context,
                                        final ConnectionProfile profile,
                                        final ChatKey chatTarget,
                                        final Group group,
                                        final ArrayList<TextMessage.Mention.Span> spans,
                                        final String content,
                                        final TextMessage.LinkPreview preview,
                                        final TextMessage.Mention mention,
                                        final JSONObject richMessage,
                                        final boolean canManage,
                                        final TeamworkApplication app) {


        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customView = LayoutInflater.from(context).inflate(R.layout.dlg_group_forced_invite, null);

        builder.setView(customView);

        final AlertDialog dialog = builder.create();

        TextView mentionsLabel = (TextView) customView.findViewById(R.id.mentionsLabel);

        // Each name is followed by a newline, the last one included.
        String spanNames = "";

        for (TextMessage.Mention.Span span : spans) {
            spanNames += span.getDisplayText() + "\n";
        }

        mentionsLabel.setText(spanNames);

        ((TextView) customView.findViewById(R.id.sendLabel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group message is sent and the input cleared before the background work
                // starts, so notification failures never hold back the group message.
                app.getGroupDb().sendText(chatTarget, content, preview, mention, richMessage);
                editText.setText("");
                new AsyncTask<Void, Void, ArrayList<TextMessage.Mention.Span>>() {

                    @Override
                    protected ArrayList<TextMessage.Mention.Span> doInBackground(Void... params) {
                        // The network config filters who can receive a direct message; the user
                        // config is needed by the per-contact lookup below.
                        NetworkConfig networkConfig = app.getSessionStore().getNetworkConfig(profile.getTbId());
                        UserConfig networkProperties = app.getSessionStore().getUserConfig(profile.getTbId());
                        // Every contact id in the user's network map is passed as a candidate, and
                        // validContacts is the subset allowed to receive messages.
                        ArrayList<Integer> allContacts = new ArrayList<>(app.getContactStore().getNetworkMap(profile.getTbId()).keySet());

                        ArrayList<Integer> validContacts = app.getContactStore().listMessageRecipients(profile.getTbId(),
                                networkConfig,
                                allContacts);

                        ArrayList<TextMessage.Mention.Span> invites = new ArrayList<>();
                        ArrayList<TextMessage.Mention.Span> nonInvites = new ArrayList<>();

                        // mentioned users who can be reached privately get their own notification message
                        for (TextMessage.Mention.Span span : spans) {
                            // Span ids built by insertMention are the decimal form of an int user
                            // id, so they parse back here.
                            int userId = Integer.valueOf(span.getId());
                            boolean invite = true;
                            if (userId == profile.getTbId()) {
                                invite = false;
                            } else if (!validContacts.contains(userId)) {
                                invite = false;
                            } else {
                                if (PermissionChecks.isReplyBlockedByFlag(
                                        app.getMessageStore().getContact(profile, networkProperties, userId, true))) {
                                    invite = false;
                                }
                            }
                            if (invite) {
                                invites.add(span);
                            } else {
                                nonInvites.add(span);
                            }
                        }

                        // The current user supplies the sender's display name for each
                        // notification.
                        final User session = SessionStore.getCurrentUser(context.getApplicationContext());

                        for (TextMessage.Mention.Span span : invites) {
                            int userId = Integer.valueOf(span.getId());
                            // One direct message is sent per invited user, addressed by a ChatKey
                            // built from that user's id.
                            ChatKey target = new ChatKey(userId, false);

                            // Each private copy carries the full span list of the group mention
                            // plus a Notify naming the sender, the recipient and the group, and
                            // reuses the mention's time so every copy shares one timestamp.
                            TextMessage.Mention selectedMention = new TextMessage.Mention(mention.getSpans(),
                                    new TextMessage.Mention.Notify(profile.getTbId(),
                                            session.getDisplayName(),
                                            userId,
                                            span.getDisplayText(),
                                            group.getTbId(),
                                            group.getName()),
                                    mention.getTime());

                            // No rich message is attached to the private copies.
                            app.getGroupDb().sendText(target, content, preview, selectedMention, null);
                        }
                        // Returned to onPostExecute, which runs on the main thread and can show a
                        // dialog.
                        return nonInvites;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<TextMessage.Mention.Span> result) {
                        showRejectedDialog(result);
                    }

                    protected void showRejectedDialog(ArrayList<TextMessage.Mention.Span> reject) {
                        // Nothing is shown when every mentioned user was notified. Otherwise names
                        // are joined with ", ", for example "@ann, @bob".
                        if (reject.size() > 0) {
                            String names = "";
                            for (TextMessage.Mention.Span entry : reject) {
                                if (!TextUtils.isEmpty(names)) {
                                    names += ", ";
                                }
                                names += entry.getDisplayText();
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder
                                    .setMessage(activity.getString(R.string.failed_to_invite_ft_because_they_did_not_accept_your_invitation, names))
                                    .setPositiveButton(activity.getString(R.string.ok), null).show();
                        }
                    }
                }.execute();

                // The dialog closes right after the task starts, without waiting for the
                // notifications.
                dialog.dismiss();
            }
        });

        ((TextView) customView.findViewById(R.id.cancelLabel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the message as is, with no notifications and no group change.
                app.getGroupDb().sendText(chatTarget, content, preview, mention, richMessage);
                editText.setText("");
                dialog.dismiss();
            }
        });

        ((TextView) customView.findViewById(R.id.actionLabel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without manage rights only a notice is shown; the message is neither sent nor
                // cleared.
                if (canManage) {
                    // Filled on the background thread and read in onUpdateResult after the task
                    // ends.
                    final ArrayList<TextMessage.Mention.Span> reject = new ArrayList<>();

                    new AsyncTask<Void, Void, BaseAPIResponse>() {

                        @Override
                        protected BaseAPIResponse doInBackground(Void... params) {
                            NetworkConfig networkConfig = app.getSessionStore().getNetworkConfig(profile.getTbId());
                            ArrayList<Integer> allContacts = new ArrayList<>(app.getContactStore().getNetworkMap(profile.getTbId()).keySet());

                            // Only contacts returned as group candidates are added; the other
                            // mentioned users go to reject.
                            ArrayList<Integer> invites = app.getContactStore().listGroupCandidates(profile.getTbId(),
                                    networkConfig,
                                    allContacts);

                            ArrayList<TextMessage.Mention.Span> tmpSpans = new ArrayList<>();

                            for (TextMessage.Mention.Span span : spans) {
                                int userId = Integer.valueOf(span.getId());
                                if (invites.contains(userId)) {
                                    tmpSpans.add(span);
                                } else {
                                    reject.add(span);
                                }
                            }

                            // Stays null if any step below throws, which onUpdateResult treats as
                            // a failure.
                            BaseAPIResponse updateResponse = null;

                            try {
                                int groupId = group.getTbId();

                                ArrayList<Integer> userIds = new ArrayList<>();
                                for (TextMessage.Mention.Span mentionSpan : tmpSpans) {
                                    userIds.add(Integer.valueOf(mentionSpan.getId()));
                                }

                                Map<String, String> params2 = new HashMap<>();
                                params2.put("appKey", profile.getAppKey());
                                params2.put("clientType", "1");
                                params2.put("token", profile.getTokenValue());
                                params2.put("groupId", Integer.toString(groupId));

                                // The default role comes from the app config; a missing or
                                // non-numeric value leaves 0.
                                int selectedRole = 0;
                                AppConfig appConfig = activity.getTeamworkApplication().getSessionStore().getApplicationConfig(profile.getTbId());
                                try {
                                    String roleString = appConfig.getConfigValue("DEFAULT_GROUP_PERMISSION_LEVEL");
                                    selectedRole = Integer.valueOf(roleString);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // fall back to the first role available to the user
                                if (selectedRole == 0) {
                                    Map.Entry entry = (Map.Entry) activity.getTeamworkApplication().getSessionStore()
                                            .getGroupConfig(profile.getTbId()).getPermissionRoles().entrySet().iterator().next();
                                    selectedRole = (Integer) entry.getKey();
                                }

                                JSONArray tbIdsWithRole = new JSONArray();
                                // Each user id becomes an object with tbId and the same role, e.g.
                                // ids 7 and 9 with role 3 give two objects both with role 3; with
                                // no ids an empty array is still posted.
                                if (userIds.size() > 0) {
                                    for (int i = 0; i < userIds.size(); i++) {
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put("tbId", userIds.get(i));
                                            object.put("role", selectedRole);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        tbIdsWithRole.put(object);
                                    }
                                }
                                params2.put("tbIdsWithRole", tbIdsWithRole.toString());

                                String urlString = ApiUrls.buildUrl("api/group/update");

                                // The form carries the app key, client type, token, group id and
                                // the role list to the group update endpoint.
                                updateResponse = ApiHelper.post(urlString, params2);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return updateResponse;
                        }

                        @Override
                        protected void onPreExecute() {
                            // The progress indicator shown here is hidden first thing in
                            // onUpdateResult, whatever the outcome.
                            activity.showProgress();
                        }

                        @Override
                        protected void onPostExecute(BaseAPIResponse result) {
                            onUpdateResult(result);
                        }

                        protected void onUpdateResult(BaseAPIResponse httpResponse) {
                            try {
                                activity.hideProgress();

                                // Only on a successful response is the group message sent and the
                                // input cleared; the users who were not candidates are then listed
                                // in a dialog.
                                if (httpResponse != null && httpResponse.isSuccess()) {
                                    app.getGroupDb().sendText(chatTarget, content, preview, mention, richMessage);
                                    editText.setText("");

                                    if (reject.size() > 0) {
                                        String rejectString = "";
                                        for (TextMessage.Mention.Span span : reject) {
                                            if (!TextUtils.isEmpty(rejectString)) {
                                                rejectString += ", ";
                                            }
                                            rejectString += span.getDisplayText();
                                        }

                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setMessage(activity.getString(R.string.failed_to_add_ft_to_the_group_as_they_did_not_accept_your_invitation, rejectString))
                                                .setPositiveButton(activity.getString(R.string.ok), null).show();
                                    }

                                } else {
                                    // On a null or failed response the message is not sent and the
                                    // typed text stays in the field.
                                    Toast.makeText(activity,  activity.getString(R.string.failed_to_send_invitation), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }.execute();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder
                            .setMessage(activity.getString(R.string.you_dont_have_permission_to_add_members_to_this_group))
                            .setPositiveButton(activity.getString(R.string.ok), null).show();
                }
                // Closes the dialog immediately in both branches, before any background result
                // arrives.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Walks the spans in the order getSpans returns them. It returns true at the first span ending
     * exactly at the given index, and stops with false at the first span ending after it. Example:
     * span ends 5 then 12 with at = 12 give true.
     */
    public boolean hasMentionEndingAt(int at) {
        Editable editable = editText.getText();
        if (editable == null) {
            return false;
        }

        MentionSpan[] mentionSpans = editable.getSpans(0, editable.length(), MentionSpan.class);
        if (mentionSpans != null) {
            for (MentionSpan mentionSpan : mentionSpans) {
                int end = editable.getSpanEnd(mentionSpan);
                if (end == at) {
                    return true;
                } else if (end > at) {
                    return false;
                }
            }
        }

        return false;
    }

    public boolean isInserting() {
        return this.insertingMention.get();
    }

    public void insertMention(int userId,
                              String userName,
                              int atIndex,
                              boolean useText) {
        try {
            this.insertingMention.set(true);
            Editable editable = this.editText.getText();

            // find the '@' that started this mention
            int index = -1;
            for (int i = atIndex - 1; i >= 0; --i) {
                char ite = editable.charAt(i);
                if (ite == '@') {
                    index = i;
                    break;
                }
            }

            // With no '@' before atIndex nothing is inserted.
            if (index == -1) {
                return;
            }

            String mentionName = "@" + userName;

            // With useText false the text is left unchanged, so the "@name" and the character
            // after it must already be present at the '@' position for the span range and caret
            // below to be valid.
            if (useText) {
                // The trailing space is why the caret below is set to endOffset + 1, just past it.
                editable.replace(index, atIndex, mentionName + " ");
            }

            final int startOffset = index;
            final int endOffset = startOffset + mentionName.length();

            TextMessage.Mention.Span mentionSpan = new TextMessage.Mention.Span(Integer.toString(userId),
                    "user",
                    mentionName,
                    index);

            // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span, so typing right
            // after a mention does not extend it.
            editable.setSpan(new MentionSpan(mentionSpan, this), startOffset, endOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.editText.setSelection(endOffset + 1);

            this.insertingMention.set(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every selected span is deselected first, so a caret move cancels a pending tap-selection.
     * Then, if the caret is strictly inside a mention, it jumps to the mention's end. Example: a
     * span 3..7 with caret 5 moves the caret to 7 and returns true; a caret at 3 or 7 returns
     * false.
     */
    private boolean exitMentionAt(int at) {
        final Editable editable = editText.getText();
        if (editable == null) {
            return false;
        }

        MentionSpan[] mentionSpans = editable.getSpans(0, editable.length(), MentionSpan.class);
        if (mentionSpans != null) {
            for (MentionSpan mentionSpan : mentionSpans) {
                if (mentionSpan.isSelected()) {
                    mentionSpan.setSelected(false);
                    refreshSpan(editText, mentionSpan);
                }
            }
        }

        // getSpans with an empty range also returns spans that merely touch the index, so only the
        // first one found is checked against the strict inside test.
        MentionSpan[] spans = editable.getSpans(at, at, MentionSpan.class);
        if (spans.length == 0) {
        } else {
            MentionSpan span = spans[0];
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            if (at > spanStart && at < spanEnd) {
                editText.setSelection(spanEnd);
                return true;
            }
        }

        return false;
    }

    /**
     * The touch point is turned into text coordinates by subtracting the padding and adding the
     * scroll, then mapped to a line and a character offset.
     */
    protected MentionSpan findMentionAt(MotionEvent event) {
        final Layout layout = editText.getLayout();

        if (event == null || layout == null) {
            return null;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= editText.getTotalPaddingLeft();
        y -= editText.getTotalPaddingTop();

        x += editText.getScrollX();
        y += editText.getScrollY();

        final int line = layout.getLineForVertical(y);
        final int offset = layout.getOffsetForHorizontal(line, x);

        // A touch at or past the end of the text, such as blank space after the last line, maps to
        // no mention.
        if (editText.getText() != null && offset >= editText.getText().length()) {
            return null;
        }

        MentionSpan[] spans = editText.getText().getSpans(offset, offset, MentionSpan.class);

        if (spans.length > 0) {
            MentionSpan span = spans[0];
            // An offset equal to a span's end is just after the mention, so it is not treated as a
            // touch on it.
            if (editText.getText().getSpanEnd(span) == offset) {
                return null;
            }
            return span;
        }
        return null;
    }

    // re-applies the span so its appearance is redrawn
    private void refreshSpan(final EditText editText, final MentionSpan span) {
        Editable editable = editText.getText();
        int spanStart = editable.getSpanStart(span);
        int spanEnd = editable.getSpanEnd(span);

        // Detached, empty or out-of-range spans are left alone; otherwise the span is removed and
        // set again over the same range with the same flags that insertMention uses.
        if (spanStart < 0 || spanEnd <= spanStart || spanEnd > editable.length()) {
            return;
        }

        editable.removeSpan(span);
        editable.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}

/*
 * Builds the display text of a to-do system message from its code and task ids. The creator and
 * assignee ids come from the task's tbIds and are looked up in the session user's contact map.
 * Each miss is queued on the EntityEventDispatcher under the caller's key and listener, while this
 * call still returns text with a placeholder name. Names that belong to the session user become
 * the "you" label, and the message code then picks a string template or falls back to the default
 * content.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

public final class ToDoMessageHelper {
    public static final ToDoMessageHelper INSTANCE = new ToDoMessageHelper();

    private ToDoMessageHelper() {
    }

    @NonNull
    public static String buildSystemMessage(@NonNull Context context, @NonNull ConnectionProfile sessionInfo, @NonNull ContactManager contactManager, @NonNull EntityEventDispatcher tbEntitiesAsyncLoader, @NonNull EntityEventDispatcher.EntityListener tbEntitiesLoaderListener, @NonNull Object key, @NonNull SystemMessage metaData) {
        Contact creatorContact;
        Contact assigneeContact = null;
        String message;
        Intrinsics.checkParameterIsNotNull((Object) context, "context");
        Intrinsics.checkParameterIsNotNull((Object) sessionInfo, "sessionInfo");
        Intrinsics.checkParameterIsNotNull((Object) contactManager, "contactManager");
        Intrinsics.checkParameterIsNotNull((Object) tbEntitiesAsyncLoader, "tbEntitiesAsyncLoader");
        Intrinsics.checkParameterIsNotNull((Object) tbEntitiesLoaderListener, "tbEntitiesLoaderListener");
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull((Object) metaData, "metaData");
        SystemMessage.Task task = metaData.getTask();
        if ((task == null ? null : task.tbIds) != null) {
            // tbIds[0] is the creator and tbIds[1], when present, the assignee; a non-null tbIds
            // is read at index 0 with no length check, so it must hold at least one id.
            int creatorId = metaData.getTask().tbIds[0];
            creatorContact = contactManager.getContactMap(sessionInfo.getTbId()).get(creatorId);
            if (creatorContact == null) {
                // For an unknown contact, a resolve is queued and this call goes on with the
                // placeholder name.
                tbEntitiesAsyncLoader.enqueueResolve(key, tbEntitiesLoaderListener, sessionInfo, creatorId, Entity.EntityType.Contact, true);
            }
            if (metaData.getTask().tbIds.length > 1) {
                int assigneeId = metaData.getTask().tbIds[1];
                assigneeContact = contactManager.getContactMap(sessionInfo.getTbId()).get(assigneeId);
                if (assigneeContact == null) {
                    tbEntitiesAsyncLoader.enqueueResolve(key, tbEntitiesLoaderListener, sessionInfo, assigneeId, Entity.EntityType.Contact, true);
                }
            }
        } else {
            // Without task ids, both names stay at the placeholder.
            creatorContact = null;
        }
        String creatorName = context.getString(R.string.placeholder_username);
        if (creatorContact != null) {
            // A contact whose tbId equals sessionInfo.getTbId() reads as label_you instead of its
            // display name.
            creatorName = creatorContact.getTbId() == sessionInfo.getTbId() ? context.getString(R.string.label_you) : creatorContact.getDisplayName();
        }
        String assigneeName = context.getString(R.string.placeholder_username);
        if (assigneeContact != null) {
            assigneeName = assigneeContact.getTbId() == sessionInfo.getTbId() ? context.getString(R.string.label_you) : assigneeContact.getDisplayName();
        }
        SystemMessage.Task task2 = metaData.getTask();
        // refId is null when there is no task and goes to the templates unchanged.
        String refId = task2 == null ? null : task2.refId;
        // Codes 200 and 202 to 205 fill in the creator name and refId, and only 201 also uses
        // assigneeName. Any other code, 206 included, takes the default content, or an empty
        // string when that is null.
        switch (metaData.getCode()) {
            case 200:
                message = context.getString(R.string.todo_system_message_200, creatorName, refId);
                Intrinsics.checkExpressionValueIsNotNull(message, "context.getString(R.stri…_200, creatorName, refId)");
                break;
            case 201:
                message = context.getString(R.string.todo_system_message_201, creatorName, assigneeName, refId);
                Intrinsics.checkExpressionValueIsNotNull(message, "context.getString(R.stri…ame, assigneeName, refId)");
                break;
            case 202:
                message = context.getString(R.string.todo_system_message_202, creatorName, refId);
                Intrinsics.checkExpressionValueIsNotNull(message, "context.getString(R.stri…_202, creatorName, refId)");
                break;
            case 203:
                message = context.getString(R.string.todo_system_message_203, creatorName, refId);
                Intrinsics.checkExpressionValueIsNotNull(message, "context.getString(R.stri…_203, creatorName, refId)");
                break;
            case 204:
                message = context.getString(R.string.todo_system_message_204, creatorName, refId);
                Intrinsics.checkExpressionValueIsNotNull(message, "context.getString(R.stri…_204, creatorName, refId)");
                break;
            case 205:
                message = context.getString(R.string.todo_system_message_205, creatorName, refId);
                Intrinsics.checkExpressionValueIsNotNull(message, "context.getString(R.stri…_205, creatorName, refId)");
                break;
            default:
                String defaultContent = metaData.getDefaultContent();
                message = defaultContent == null ? "" : defaultContent;
                break;
        }
        return message;
    }
}

package unnamed;

import android.content.Context;

@fll(a = 1, b = {1, 1, 13}, c = {1, 0, 3}, d = "\08\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J>\u0010\u0003\u001a\u00020\u00042\u0006\u0010\u0005\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\b2\u0006\u0010\t\u001a\u00020\n2\u0006\u0010\u000b\u001a\u00020\f2\u0006\u0010\r\u001a\u00020\u000e2\u0006\u0010\u000f\u001a\u00020\u00012\u0006\u0010\u0010\u001a\u00020\u0011\u00a8\u0006\u0012", e = {"Lcom/allara/teamwork/ui/module/todo/ToDoMessageHelper;", "", "()V", "buildSystemMessage", "", "context", "Landroid/content/Context;", "sessionInfo", "Lcom/allara/teamwork/base/session/SessionInfo;", "contactManager", "Lcom/allara/teamwork/coremessaging/manager/ContactManager;", "tbEntitiesAsyncLoader", "Lcom/allara/teamwork/utils/TBEntitiesAsyncLoader;", "tbEntitiesLoaderListener", "Lcom/allara/teamwork/utils/TBEntitiesAsyncLoader$TBEntitiesLoaderListener;", "key", "metaData", "Lcom/allara/teamwork/coremessaging/chat/metadata/MetaDataSystemMessage;", "Teamwork3.0_acmeProductionRelease"})
public final class ToDoMessageHelper {
    public static final ToDoMessageHelper INSTANCE = new ToDoMessageHelper();

    private ToDoMessageHelper() {
    }

    @grl
    public final String buildSystemMessage(@grl Context context, @grl ConnectionProfile sessionInfo, @grl ContactManager contactManager, @grl TBEntitiesAsyncLoader tbEntitiesAsyncLoader, @grl TBEntitiesAsyncLoader.TBEntitiesLoaderListener tbEntitiesLoaderListener, @grl Object key, @grl MetaDataSystemMessage metaData) {
        Contact creatorContact;
        Contact assigneeContact = null;
        String message;
        fyd.f((Object) context, "context");
        fyd.f((Object) sessionInfo, "sessionInfo");
        fyd.f((Object) contactManager, "contactManager");
        fyd.f((Object) tbEntitiesAsyncLoader, "tbEntitiesAsyncLoader");
        fyd.f((Object) tbEntitiesLoaderListener, "tbEntitiesLoaderListener");
        fyd.f((Object) key, "key");
        fyd.f((Object) metaData, "metaData");
        MetaDataSystemMessage.Task task = metaData.getTask();
        if ((task == null ? null : task.tbIds) != null) {
            int creatorId = metaData.getTask().tbIds[0];
            creatorContact = contactManager.getContactMap(sessionInfo.getTbId()).get(creatorId);
            if (creatorContact == null) {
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
            creatorContact = null;
        }
        String creatorName = context.getString(2131689750);
        if (creatorContact != null) {
            creatorName = creatorContact.getTbId() == sessionInfo.getTbId() ? context.getString(2131690268) : creatorContact.getDisplayName();
        }
        String assigneeName = context.getString(2131689750);
        if (assigneeContact != null) {
            assigneeName = assigneeContact.getTbId() == sessionInfo.getTbId() ? context.getString(2131690268) : assigneeContact.getDisplayName();
        }
        MetaDataSystemMessage.Task task2 = metaData.getTask();
        String refId = task2 == null ? null : task2.refId;
        switch (metaData.getCode()) {
            case 200:
                message = context.getString(2131690184, creatorName, refId);
                fyd.b(message, "context.getString(R.stri…_200, creatorName, refId)");
                break;
            case 201:
                message = context.getString(2131690185, creatorName, assigneeName, refId);
                fyd.b(message, "context.getString(R.stri…ame, assigneeName, refId)");
                break;
            case 202:
                message = context.getString(2131690186, creatorName, refId);
                fyd.b(message, "context.getString(R.stri…_202, creatorName, refId)");
                break;
            case 203:
                message = context.getString(2131690187, creatorName, refId);
                fyd.b(message, "context.getString(R.stri…_203, creatorName, refId)");
                break;
            case 204:
                message = context.getString(2131690188, creatorName, refId);
                fyd.b(message, "context.getString(R.stri…_204, creatorName, refId)");
                break;
            case 205:
                message = context.getString(2131690189, creatorName, refId);
                fyd.b(message, "context.getString(R.stri…_205, creatorName, refId)");
                break;
            default:
                String defaultContent = metaData.getDefaultContent();
                message = defaultContent == null ? "" : defaultContent;
                break;
        }
        return message;
    }
}

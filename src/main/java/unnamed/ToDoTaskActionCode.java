package unnamed;

@fll(a = 1, b = {1, 1, 13}, c = {1, 0, 3}, d = "\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u0007\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0007\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\b\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\t\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\n\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0\u00a8\u0006\u000b", e = {"Lcom/allara/teamwork/ui/module/todo/ToDoTaskActionCode;", "", "()V", "ASSIGN", "", "COMPLETE", "CREATE", "DELETE", "ORDER", "REOPEN", "UPDATE", "Teamwork3.0_acmeProductionRelease"})
public final class ToDoTaskActionCode {
    public static final int ASSIGN = 200;
    public static final int COMPLETE = 201;
    public static final int CREATE = 202;
    public static final int DELETE = 203;
    public static final int ORDER = 204;
    public static final int REOPEN = 205;
    public static final int UPDATE = 206;
    public static final ToDoTaskActionCode INSTANCE = new ToDoTaskActionCode();

    private ToDoTaskActionCode() {
    }
}

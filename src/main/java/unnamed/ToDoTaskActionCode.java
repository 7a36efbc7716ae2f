/*
 * Named int action codes 200 to 206; the private constructor leaves INSTANCE as the only instance.
 */
package unnamed;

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

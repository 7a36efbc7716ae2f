/*
 * Carries the outcome of a server reply: a success flag, a result code, the chiMessage and
 * engMessage texts and an internal field.
 */
package unnamed;

public class BaseResponse {
    public boolean success;

    public String resultCode;
    public String chiMessage;
    public String engMessage;
    public String internal;
}

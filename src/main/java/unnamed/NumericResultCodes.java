/*
 * Integer result codes exposed as public constants, each equal to the number in its own name, so
 * callers can compare a result against a named value instead of a literal. They are declared in
 * three separate groups.
 */
package unnamed;

public class NumericResultCodes {
    public static final int code100 = 100;
	public static final int code101 = 101;
    public static final int code200 = 200;
    public static final int code201 = 201;
    public static final int code213 = 213;
    public static final int code217 = 217;
    public static final int code232 = 232;
    public static final int code234 = 234;
    public static final int code235 = 235;
    public static final int code239 = 239;
    public static final int code251 = 251;
    
    public static final int code241 = 241;
    public static final int code242 = 242;
    public static final int code243 = 243;
    public static final int code244 = 244;
    
    public static final int code237 = 237;
    public static final int code238 = 238;
}

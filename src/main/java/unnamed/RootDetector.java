/*
 * Runs a set of RootBeer root checks on the device. isDeviceRooted combines them into one yes or
 * no, and getRootReasonCodes reports a numeric code for each check that fires. Every call runs all
 * eight checks afresh, with no caching between calls.
 */
package unnamed;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

import java.util.ArrayList;

public class RootDetector extends RootBeer {

    /**
     * Codes 100 and 104 are declared but neither method here produces them.
     */
    public static final int ROOT_REASON_CODE_100 = 100;
    public static final int ROOT_REASON_CODE_101 = 101;
    public static final int ROOT_REASON_CODE_102 = 102;
    public static final int ROOT_REASON_CODE_103 = 103;
    public static final int ROOT_REASON_CODE_104 = 104;
    public static final int ROOT_REASON_CODE_105 = 105;
    public static final int ROOT_REASON_CODE_106 = 106;
    public static final int ROOT_REASON_CODE_107 = 107;
    public static final int ROOT_REASON_CODE_108 = 108;
    public static final int ROOT_REASON_CODE_109 = 109;

    public RootDetector(Context context) {
        super(context);
    }

    /**
     * Each check is stored in a local before the final OR, so all eight run every time, whatever
     * the earlier results.
     */
    public boolean isDeviceRooted() {
        boolean test101 = detectRootManagementApps();
        boolean test102 = detectPotentiallyDangerousApps();
        boolean test103 = checkForBinary("su");
        boolean test105 = checkForDangerousProps();
        boolean test106 = checkForRWPaths();
        boolean test107 = detectTestKeys();
        boolean test108 = checkSuExists();
        boolean test109 = checkForRootNative();
        // Rooted means at least one check fired.
        return test101 || test102 || test103 || test105 || test106 || test107 || test108 || test109;
    }

    /**
     * Codes are added in fixed order 101, 102, 103, 105 to 109; if only the su binary and test-key
     * checks fire the result is [103, 107], and an empty list means no check fired.
     */
    public ArrayList<Integer> getRootReasonCodes() {
        ArrayList<Integer> reasonCodeList = new ArrayList<>();
        boolean test101 = detectRootManagementApps();
        if (test101) {
            reasonCodeList.add(ROOT_REASON_CODE_101);
        }
        boolean test102 = detectPotentiallyDangerousApps();
        if (test102) {
            reasonCodeList.add(ROOT_REASON_CODE_102);
        }
        // Code 103 comes from looking for a binary named su, while code 108 comes from the
        // separate checkSuExists check.
        boolean test103 = checkForBinary("su");
        if (test103) {
            reasonCodeList.add(ROOT_REASON_CODE_103);
        }
        boolean test105 = checkForDangerousProps();
        if (test105) {
            reasonCodeList.add(ROOT_REASON_CODE_105);
        }
        boolean test106 = checkForRWPaths();
        if (test106) {
            reasonCodeList.add(ROOT_REASON_CODE_106);
        }
        boolean test107 = detectTestKeys();
        if (test107) {
            reasonCodeList.add(ROOT_REASON_CODE_107);
        }
        boolean test108 = checkSuExists();
        if (test108) {
            reasonCodeList.add(ROOT_REASON_CODE_108);
        }
        boolean test109 = checkForRootNative();
        if (test109) {
            reasonCodeList.add(ROOT_REASON_CODE_109);
        }
        return reasonCodeList;
    }
}

/*
 * Lookup tables that map VerificationMethod ordinals to switch case numbers, with one slot for
 * each enum constant.
 */
package unnamed;

/**
 * Ordinal mappings of {@link TwoStepVerification.VerificationMethod} used by switch statements.
 */
public final class SwitchMapHolder {
    public static final int[] $SwitchMap$unnamed$ModeSource$Mode = new int[TwoStepVerification.VerificationMethod.values().length];
    public static final int[] $SwitchMap$unnamed$ModeSource$Mode$;

    static {
        // Only duo maps to case 1; every other constant stays 0, which sends a switch to its
        // default branch.
        $SwitchMap$unnamed$ModeSource$Mode[TwoStepVerification.VerificationMethod.duo.ordinal()] = 1;
        $SwitchMap$unnamed$ModeSource$Mode$ = new int[TwoStepVerification.VerificationMethod.values().length];
        // The second table is filled the same way, so both give identical results.
        $SwitchMap$unnamed$ModeSource$Mode$[TwoStepVerification.VerificationMethod.duo.ordinal()] = 1;
    }
}

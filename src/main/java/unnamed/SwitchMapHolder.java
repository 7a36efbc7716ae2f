package unnamed;

/**
 * Ordinal mappings of {@link ModeSource.Mode} used by switch statements.
 */
public final class SwitchMapHolder {
    public static final int[] $SwitchMap$unnamed$ModeSource$Mode = new int[ModeSource.Mode.values().length];
    public static final int[] $SwitchMap$unnamed$ModeSource$Mode$;

    static {
        $SwitchMap$unnamed$ModeSource$Mode[ModeSource.Mode.duo.ordinal()] = 1;
        $SwitchMap$unnamed$ModeSource$Mode$ = new int[ModeSource.Mode.values().length];
        $SwitchMap$unnamed$ModeSource$Mode$[ModeSource.Mode.duo.ordinal()] = 1;
    }
}

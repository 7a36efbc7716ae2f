package unnamed;

/**
 * String resource ids of the messages shown for server result codes (see ResultCodes).
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class StatusCode {
        public static final int SS100 = R.string.status_code_ss100;
        public static final int SS101 = R.string.status_code_ss101;
        public static final int SS102 = R.string.status_code_ss102;
        public static final int SS103 = R.string.status_code_ss103;
        public static final int SS104 = R.string.status_code_ss104;
        public static final int SS105 = R.string.status_code_ss105;
        public static final int SS106 = R.string.status_code_ss106;
        public static final int SS107 = R.string.status_code_ss107;
        public static final int SS108 = R.string.status_code_ss108;
        public static final int SS109 = R.string.status_code_ss109;
        public static final int SS200 = R.string.status_code_ss200;
        public static final int SS300 = R.string.status_code_ss300;
        public static final int SS301 = R.string.status_code_ss301;
        public static final int SS400 = R.string.status_code_ss400;
        public static final int SS999 = R.string.status_code_ss999;
        public static final int SM100 = R.string.status_code_sm100;
        public static final int SM101 = R.string.status_code_sm101;
        public static final int SM102 = R.string.status_code_sm102;
        public static final int SM103 = R.string.status_code_sm103;
        public static final int SM999 = R.string.status_code_sm999;
        public static final int SA998 = R.string.status_code_sa998;
        public static final int SA999 = R.string.status_code_sa999;
        public static final int SP999 = R.string.status_code_sp999;

        private StatusCode() {
        }
    }
}

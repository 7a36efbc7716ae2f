/*
 * Holds endpoint paths as string constants and one mutable static base URL, and builds full URLs
 * by joining the two. setBaseUrl stores the base, adding an HTTPS scheme when none is given.
 * buildUrl, getHybridHomeUrl and resolveUrl read baseUrl each time they are called, so setBaseUrl
 * must run before any URL is built. The joining is plain string concatenation with no separator,
 * so the base must end with "/" because the paths have no leading slash.
 */
package unnamed;

public class ApiUrls {

    public static final String API_PREFIX = "api/";
    /**
     * Paths are relative, so they only form a usable address once buildUrl has prefixed them with
     * baseUrl.
     */
    public static final String APPLICATION = "api/application";
    public static final String LOGIN = "api/login";
    public static final String LOGIN_VERIFICATION_METHOD = "api/login/verificationMethod";
    public static final String LOGIN_VERIFICATION = "api/login/verification";
    public static final String CONNECTOR = "api/connector";
    public static final String USER_LOGOUT = "api/user/logout";
    public static final String USER = "api/user";
    public static final String USER_ME = "api/user/me";
    public static final String USER_UPDATE = "api/user/update";
    public static final String USER_SETTING = "api/user/setting";
    public static final String USER_AUTHENTICATE = "api/user/authenticate";
    public static final String NETWORK = "api/network";
    public static final String GROUP = "api/group";
    public static final String GROUP_UPDATE = "api/group/update";
    public static final String GROUP_ADD = "api/group/add";
    public static final String GROUP_LEAVE = "api/group/leave";
    public static final String GROUP_DELETE = "api/group/delete";
    public static final String MESSAGE_RETRIEVE = "api/message/retrieve";
    public static final String MESSAGE_IDS = "api/message/ids";
    public static final String MESSAGE_SEND_FILE = "api/message/sendFile";
    public static final String MESSAGE_SEND = "api/message/sendMsg";
    public static final String MESSAGE_STATE = "api/message/msgState";
    public static final String MESSAGE_RECALL = "api/message/recall";
    /**
     * These paths start with a "form/" service segment rather than "api/", so they do not begin
     * with API_PREFIX.
     */
    public static final String FORM_NOTICE_LIST = "form/api/app/form/notice/list";
    public static final String FORM_NOTICE_SEARCH = "form/api/app/form/notice/search";
    public static final String FORM_NOTICE_STATE = "form/api/app/form/notice/state";
    public static final String DEVICE_LIST = "api/device/list";
    public static final String DEVICE_BLOCK = "api/device/block";
    public static final String DEVICE_UNBLOCK = "api/device/unblock";
    public static final String DEVICE_DISCONNECT = "api/device/disconnect";
    public static final String DEVICE_LOGOUT = "api/device/logout";

    public static final String ANDROID_PUSH_REGISTER_TOKEN = "api/android_push/registerToken";
    public static final String PASSWORD_CHANGE = "teamwork/public-api/password/change";
    /**
     * This path already carries a query string, so any further parameter appended to it must start
     * with "&".
     */
    public static final String HOME_HYBRID = "home/app?mode=hybrid";
    public static final String SCHOOL_INFO = "organization/api/school/info";
    public static final String SCHOOL_LIST = "organization/api/school/list";
    public static final String TNC_ACCEPT = "api/tnc/accept";
    public static final String WORKFLOW_APP = "workflow/app";
    public static final String WORKFLOW_LIST = "workflow/api/app/workflow/list";

    /**
     * The Stripe customer and source paths all sit under the "payment/api/app/stripe/" segment.
     */
    public static final String STRIPE_CUSTOMER_GET = "payment/api/app/stripe/customer/get";
    public static final String STRIPE_CUSTOMER_CREATE = "payment/api/app/stripe/customer/create";
    public static final String STRIPE_CUSTOMER_DELETE = "payment/api/app/stripe/customer/delete";
    public static final String STRIPE_CUSTOMER_UPDATE = "payment/api/app/stripe/customer/update";
    public static final String STRIPE_SOURCE_LIST = "payment/api/app/stripe/source/list";
    public static final String STRIPE_SOURCE_ATTACH = "payment/api/app/stripe/source/attach";
    public static final String STRIPE_SOURCE_DELETE = "payment/api/app/stripe/source/delete";
    public static final String STRIPE_SOURCE_STATUS = "payment/api/app/stripe/source/status";
    public static final String STRIPE_SOURCE_CHECK_DUPLICATE = "payment/api/app/stripe/source/checkDuplicate";

    public static final String PAYMENT_SETTING = "payment/api/app/transaction/payment/setting";
    public static final String BALANCE = "payment/api/app/balance";
    public static final String PAYMENT_BALANCE = "payment/api/app/transaction/payment/balance";
    public static final String BALANCE_TOPUP_STRIPE = "payment/api/app/balance/topup/stripe";
    public static final String TRANSACTION_HISTORY = "payment/api/app/transaction/history";
    public static final String TRANSACTION_HISTORY_LIST = "payment/api/app/transaction/history/list";
    public static final String TRANSACTION_SOURCE = "payment/api/app/transaction/source";

    public static final String TOPUP_TAPNGO = "payment/api/app/balance/topup/tapngo";
    /**
     * Each callback path is its top-up path with "/callback" appended.
     */
    public static final String TOPUP_TAPNGO_CALLBACK = "payment/api/app/balance/topup/tapngo/callback";

    public static final String TOPUP_ALIPAY = "payment/api/app/balance/topup/alipay";
    public static final String TOPUP_ALIPAY_CALLBACK = "payment/api/app/balance/topup/alipay/callback";


    /**
     * Checked by setBaseUrl alongside the HTTPS prefix, so a base URL that already has a scheme is kept.
     */
    private static final String HTTP_PREFIX = "http://";
    /**
     * setBaseUrl prepends this when the given URL starts with neither scheme prefix.
     */
    private static final String HTTPS_PREFIX = "https://";

    /**
     * Public and writable, so assigning it directly skips the scheme check that setBaseUrl
     * applies.
     */
    public static String baseUrl = "";

    public static void setBaseUrl(String url) {
        if (!url.startsWith(HTTPS_PREFIX) && !url.startsWith(HTTP_PREFIX)) {
            url = HTTPS_PREFIX + url;
        }
        baseUrl = url;
    }

    public static String buildUrl(String endpoint) {
        return baseUrl + endpoint;
    }

    public static String getHybridHomeUrl() {
        return buildUrl(HOME_HYBRID);
    }
    /**
     * Behaves exactly like buildUrl, so a URL that is already absolute still gets baseUrl
     * prepended.
     */
    public static String resolveUrl(String url) {
        return buildUrl(url);
    }
}

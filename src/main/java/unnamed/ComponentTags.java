/*
 * String constants naming the app's components, one per component. This lets code refer to each
 * component by a single fixed tag instead of repeating literals.
 */
package unnamed;

public class ComponentTags {
		/**
		 * Each value is a compile-time constant, so Java inlines it into the classes that use it.
		 * Changing a value takes effect there only after those classes are recompiled.
		 */
		public static final String APPLICATION_TAG = "TeamworkApplication";
		public static final String SERVICE_TAG = "TeamworkService";
		public static final String GCM_MANAGER_TAG = "GCMManager";
		public static final String NOTIFICATION_TAG = "Notification";
		public static final String NOTIFICATION_AVATAR_CACHE_TAG = "NotificationAvatarCache";
		public static final String AVATAR_COLOR_CACHE_TAG = "AvatarColorCache";
		public static final String SSO_HANDLER_TAG = "SSOHandler";
		public static final String APP_FLOW_TAG = "AppFlow";
		public static final String FCM_MESSAGING_SERVICE_TAG = "FcmMessagingService";
		public static final String RECALL_TASK_SERVICE_TAG = "RecallTaskIntentService";
		public static final String AD_HOC_RECEIVER_SERVICE_TAG = "AdHocReceiverService";
		public static final String NOTIFICATION_REPLY_SERVICE_TAG = "NotificationReplyIntentService";
		public static final String NOTIFICATION_DISMISS_SERVICE_TAG = "NotificationDismissIntentService";
		public static final String DEVICE_COMPATIBILITY_ACTIVITY_TAG = "DeviceCompatibilityActivity";
}

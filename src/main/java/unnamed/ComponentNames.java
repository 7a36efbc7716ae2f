/*
 * Gathers fixed string names for the program's components: managers, message handlers, audio
 * parts, one sending task per media kind and a few others. Each value is its constant's name
 * written in PascalCase, and no two values repeat. Every field is a public static final String set
 * from a literal, so Java copies the value into each class that reads it. A changed value
 * therefore reaches other classes only once they are recompiled.
 */
package unnamed;

/**
 * Has only static constants; the implicit public constructor makes instances that carry no state.
 */
public class ComponentNames {

    public static final String VIDEO_CONVERSATION = "VideoConversation";

    public static final String COMMON_USE_CENTRE = "CommonUseCentre";

    public static final String DATA_SYNC_MANAGER = "DataSyncManager";

    public static final String CONFIG_MANAGER = "ConfigManager";

    public static final String NETWORK_MANAGER = "NetworkManager";

    public static final String GROUP_MANAGER = "GroupManager";

    public static final String CONTACT_MANAGER = "ContactManager";

    public static final String USER_MANAGER = "UserManager";

    public static final String PAYMENT_MODULE_MANAGER = "PaymentModuleManager";

    public static final String META_DATA = "MetaData";

    public static final String TEAMWORK_MESSAGE_SENDER = "TeamworkMessageSender";

    public static final String MESSAGE_SENDING_HANDLER = "MessageSendingHandler";

    public static final String MESSAGE_RECEIVING_HANDLER = "MessageReceivingHandler";

    public static final String CONVERSATION_DATABASE = "ConversationDatabase";

    public static final String CONVERSATION_DATABASE_ADAPTER = "ConversationDatabaseAdapter";

    public static final String CLOUD_MESSAGE_HANDLER = "CloudMessageHandler";

    public static final String AUDIO_CONFIG = "AudioConfig";

    public static final String AUDIO_PLAYBACK = "AudioPlayback";

    public static final String SOUND_RECORDER = "SoundRecorder";

    public static final String STREAMING_VOICE_SENDING_TASK = "StreamingVoiceSendingTask";

    public static final String VOICE_SENDING_TASK = "VoiceSendingTask";

    public static final String IMAGE_SENDING_TASK = "ImageSendingTask";

    public static final String VIDEO_SENDING_TASK = "VideoSendingTask";

    public static final String CONTACT_SENDING_TASK = "ContactSendingTask";

    public static final String FILE_SENDING_TASK = "FileSendingTask";

    public static final String CLOUD_MESSAGE_RECALL_TASK = "CloudMessageRecallTask";

    public static final String FORWARD_MESSAGE = "ForwardMessage";

    public static final String ALARM_RECEIVER = "AlarmReceiver";

}

/*
 * Keeps one socket to a server chosen from a list fetched over HTTP, and exchanges framed packets
 * over it. A worker thread in run() opens a plain or TLS socket and drives a handshake. It then
 * reads bytes and splits them into heartbeats and frames with 8-byte headers, which go to a
 * MessageDecoder. Outgoing messages are split into packets and queued for a SendingThread started
 * after the handshake, while a Timer sends two-byte heartbeats. The flags started, running,
 * reconnectPending and heartbeatLost steer the loop: connect() starts it, disconnect() drops only
 * the socket, reconnect() resumes it and handleError ends it.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.allara.teamwork.base.service.AlarmTimerService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.HandshakeResult.HandshakeStatus;

public class TcpConnection extends BaseConnection implements TimeoutListener, AlarmTimerService.Listener, MessageDecoder.MessageListener, Runnable {

    /**
     * Used both as the log tag and as the prefix of the per-account SharedPreferences file name,
     * so renaming it loses access to stored server lists.
     */
    private static final String TAG = "TBTCPConnection";

    private static final String KEY_CONNECTION_LIST = "CONNECTION_LIST";
    /**
     * Heartbeat timer period. With MAX_HEARTBEAT_MISSES of 2 and an immediate first tick, a link
     * that never answers is dropped on the fourth tick, about 45 s after heartbeats start.
     */
    private static final int HEARTBEAT_INTERVAL_MS = 15 * 1000;
    private static final int MAX_HEARTBEAT_MISSES = 2;
    /**
     * Alarm id shared by scheduleReconnect, cancelReconnect and onAlarm. Only an alarm carrying
     * this id triggers reconnect.
     */
    private static final int RECONNECT_ALARM_ID = 1;
    /**
     * Two zero bytes mark a heartbeat both when sent and when received. stripHeartbeat removes
     * them from the front of the incoming byte stream.
     */
    private static final byte[] HEARTBEAT_BYTES = new byte[]{0x00, 0x00};

    /**
     * Set by setServerAddress from the selected list entry, using label as the host and rank as
     * the port, and then passed to the plain or TLS connection class.
     */
    private SocketAddress serverAddress;
    private Connection connector;
    private SendingThread sendingThread;
    private BufferedOutputStream output;
    private BufferedInputStream input;
    /**
     * Servers fetched from the API. connectionIndex already points past the entry in use, at the
     * one reconnectSocket will take next.
     */
    private ArrayList<LabeledPosition> connectionList;
    private int connectionIndex = 0;

    /**
     * reconnectLock parks the run loop while it waits for a scheduled reconnect. threadLock lets
     * connect() wait until an earlier worker thread has passed its exit block.
     */
    private final Object reconnectLock = new Object();
    private final Object threadLock = new Object();

    private Thread workerThread;
    private ConnectionConfig config;
    private String clientId;
    private String appKey;
    private AccessToken account;
    /**
     * Receives each parsed packet from handleReceivedBytes via enqueue. It is created in the
     * constructor with this connection as its argument.
     */
    private MessageDecoder stateNotifier;

    private Context context;
    private Gson jsonHelper;

    /**
     * Bytes left over from the previous read, such as a partial frame. They are prepended to the
     * next read so frames split across reads are put back together.
     */
    private byte[] pendingBytes = null;
    private byte[] readBuffer = new byte[1024];
    /**
     * Outgoing packets. The queue is also the monitor SendingThread waits on, and the one the
     * enqueue methods and stopSending notify.
     */
    protected Queue<PacketChunk> packetQueue = new LinkedList<PacketChunk>();

    /**
     * Rebuilt by createHandshake before every handshake. handshakeManager runs the handshake
     * timeout and has this connection as its listener.
     */
    private col handshakeInfo;
    private Handshaker handshakeEngine;
    private HandshakeTimer handshakeManager;

    /**
     * Counts heartbeats sent since one was last received. The Timer thread changes it in
     * sendHeartbeat and the worker thread in onHeartbeatReceived.
     */
    private int heartbeatMisses = 0;
    private Timer heartbeatTimer;

    /**
     * started is true from connect() until handleError, and is what isReady() reports. running
     * keeps the worker loop active. reconnectPending makes the next loop pass open a socket and
     * handshake.
     */
    private AtomicBoolean started;
    private AtomicBoolean running;
    private AtomicBoolean reconnectPending;
    // Set after a read failure so that the next reconnect reuses the same server
    private AtomicBoolean heartbeatLost;

    /**
     * Reconnect delay bounds in milliseconds, both inclusive. The delay is 3–5 s normally and 5–10
     * min while the inherited reconnecting flag is set (see nextReconnectDelay).
     */
    private int minReconnectMs = 3000;
    private int maxReconnectMs = 5000;
    private int minLongReconnectMs = 300000;
    private int maxLongReconnectMs = 600000;

    /**
     * Only stores collaborators and creates the flags. No thread, socket or timer starts until
     * connect().
     */
    public TcpConnection(Context context, AccessToken account, String appKey, String clientId, ConnectionConfig config) {
        super();
        this.context = context;
        this.jsonHelper = new Gson();
        this.stateNotifier = new MessageDecoder(this);
        this.account = account;
        this.appKey = appKey;
        this.clientId = clientId;
        this.config = config;
        this.started = new AtomicBoolean();
        this.running = new AtomicBoolean();
        this.reconnectPending = new AtomicBoolean();
        this.heartbeatLost = new AtomicBoolean();
    }

    public AccessToken getAccount() {
        return account;
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    /**
     * config is read at each use in reconnectSocket, createHandshake and disconnect, so a
     * replacement takes effect at the next such call.
     */
    public void setConfig(ConnectionConfig config) {
        this.config = config;
    }

    /**
     * Serializes the server list as JSON into a preferences file named TAG + "_" + the account's
     * tbId. commit() writes before returning.
     */
    private synchronized void saveConnections(ArrayList<LabeledPosition> connections) {
        SharedPreferences preferences = context.getSharedPreferences(TAG + "_" + account.getTbId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_CONNECTION_LIST, jsonHelper.toJson(connections));
        editor.commit();
    }

    /**
     * Never returns null: an empty list comes back when nothing is stored, when the stored string
     * is empty, or when Gson yields null.
     */
    private synchronized ArrayList<LabeledPosition> loadConnections() {
        SharedPreferences preferences = context.getSharedPreferences(TAG + "_" + account.getTbId(), Context.MODE_PRIVATE);
        ArrayList<LabeledPosition> connections = null;
        String json = preferences.getString(KEY_CONNECTION_LIST, null);
        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<ArrayList<LabeledPosition>>() {
            }.getType();
            connections = (ArrayList<LabeledPosition>) jsonHelper.fromJson(json, type);
        }
        if (connections == null) {
            connections = new ArrayList<LabeledPosition>();
        }
        return connections;
    }

    /**
     * Removes only the server-list key and leaves the rest of the per-account preferences file in
     * place.
     */
    private synchronized void clearConnections() {
        SharedPreferences preferences = context.getSharedPreferences(TAG + "_" + account.getTbId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_CONNECTION_LIST);
        editor.commit();
    }



    // Make sure always called within a thread context
    private ArrayList<LabeledPosition> fetchConnectionList() throws ServiceException {
        // When offline, returns null without calling the API, and reconnectSocket turns that null
        // into error 101.
        if (!DeviceUtil.isNetworkConnected(context)) {
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("clientType", "1");
        params.put("appKey", appKey);
        params.put("token", account.getToken());
        params.put("loginType", "2");

        BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl("api/connector"), params);
        ArrayList<LabeledPosition> connections = null;
        // A successful response returns from inside this block even when data or connectionList is
        // missing or empty, so success can still yield null.
        if (null != response && response.isSuccess() && null != response.getData()) {
            JSONObject data = response.getData().optJSONObject("data");
            if (null != data) {
                JSONArray hosts = data.optJSONArray("connectionList");
                if (null != hosts && hosts.length() > 0) {
                    connections = new ArrayList<LabeledPosition>();
                    JSONObject host;
                    String ip;
                    int port;
                    LabeledPosition connection;
                    int len = hosts.length();
                    // Null array entries are skipped. A missing ip gives an empty label and a
                    // missing tcp port gives 0, because optString and optInt fall back to
                    // defaults.
                    for (int index = 0; index < len; index++) {
                        host = hosts.optJSONObject(index);
                        if (host != null) {
                            ip = host.optString("ip");
                            port = host.optInt("tcp");
                            connection = new LabeledPosition();
                            connection.label = ip;
                            connection.rank = port;
                            connections.add(connection);
                        }
                    }
                }
            }
            return connections;

        }
        // Only an API error with message code 100 is raised, as ServiceException code 1. Every
        // other failure returns null.
        if (null != response && null != response.getError() && response.getError().getMessageCode() == 100) {
            throw new ServiceException(1);
        }
        return null;
    }
    // Main TCP loop
    // Handle socket read/send
    // Handle heartbeat
    // Handle Handshake on connect/reconnect
    // Schedules a reconnect and waits whenever the connection stops running
    @Override
    public void run() {
        // A step in this pass can clear running. The else branch below then schedules an alarm and
        // blocks on reconnectLock. reconnect() sets running again and wakes it, whereas
        // handleError leaves running false, so the loop condition ends the thread.
        while (isReady() && running.get()) {
            if (reconnectPending.get()) {
                if (running.get()) {
                    updateState(ConnectionState.CONNECTING, null);
                    try {
                        reconnectSocket();
                    } catch (Exception e) {
                        // A failed socket open stops this pass. running is now false, so the
                        // handshake and read below are skipped and the pass ends in
                        // scheduleReconnect.
                        reconnectPending.set(false);
                        running.set(false);
                        DebugLog.logError(TAG, "ConnectionState: reconnectSocket Fail: " + (e instanceof ServiceException ? ((ServiceException) e).getCode() : e.getMessage()));
                        updateState(ConnectionState.DISCONNECTED, e);
                    }
                }

                if (running.get()) {
                    // Cleared once a socket is open, so the following reconnect moves on to the
                    // next server instead of repeating this one.
                    heartbeatLost.set(false);
                    try {
                        // Order matters here. Handshake writes go through forceWriteBuffer because
                        // the sending thread has not started yet. Queued packets and heartbeats
                        // flow only after the handshake finishes.
                        performHandshake();
                        reconnectPending.set(false);
                        sendingThread.startSending();
                        startHeartbeat();
                        updateState(ConnectionState.CONNECTED, null);
                    } catch (Exception e) {
                        if (handshakeManager != null) handshakeManager.stop();
                        reconnectPending.set(false);
                        running.set(false);
                        DebugLog.logError(TAG, "ConnectionState: handshake Fail: " + (e instanceof ServiceException ? ((ServiceException) e).getCode() : e.getMessage()));
                        updateState(ConnectionState.DISCONNECTED, e);
                    }
                }
            }

            if (running.get()) {
                if (!reconnectPending.get()) {
                    try {
                        // Blocks until bytes arrive. Closing or shutting down the stream from
                        // another thread makes the read fail, which is reported as code 104.
                        readSocket();
                    } catch (Exception e) {
                        if (e instanceof ServiceException) {
                            ServiceException ex = (ServiceException) e;
                            // A socket read error reconnects, other errors stop the loop
                            if (ex.getCode() != 104) {
                                reconnectPending.set(false);
                                running.set(false);
                            } else {
                                if (running.get()) {
                                    // Code 104 tears the socket down and marks the next pass to
                                    // reconnect to the same server through heartbeatLost, instead
                                    // of stopping the loop.
                                    disconnect();
                                    reconnectPending.set(true);
                                    heartbeatLost.set(true);
                                    running.set(true);
                                }
                            }
                        } else {
                            reconnectPending.set(false);
                            running.set(false);
                        }
                        DebugLog.logError(TAG, "ConnectionState: read Fail: " + (e instanceof ServiceException ? ((ServiceException) e).getCode() : e.getMessage()));
                        updateState(ConnectionState.DISCONNECTED, e);
                    }
                }
            } else {
                scheduleReconnect();
                synchronized (reconnectLock) {
                    try {
                        reconnectLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // After TCP stops
        updateState(ConnectionState.DISCONNECTED, null);
        // Runs on the worker thread as it ends. Clearing workerThread before notifyAll is what
        // lets a connect() waiting on threadLock start a new worker.
        synchronized (threadLock) {
            DebugLog.logInfo(TAG, "Connection loop exit. Stop the connection.");
            handleError(null);
            workerThread = null;

            // Wakes up every thread waiting in connect()
            threadLock.notifyAll();
        }


    }

    /**
     * Listener callback for decoded messages: it logs the header fields and forwards the message
     * to dispatchMessage.
     */
    @Override
    public void onMessage(SocketMessage message) {
        DebugLog.logInfo(TAG, "Message Received: " + (int) message.getStatus() + "/" + message.getSerialNumber() + "/" + message.getPageCount() + "/" + message.getId() + "/" + message.getSessionId() + "/" + message.getFractionY() + "/" + message.getFractionX());
        dispatchMessage(message);
    }

    /**
     * Reads at most 1024 bytes per call, prepends pendingBytes and hands the combined array to
     * handleReceivedBytes. Whatever comes back becomes the new pendingBytes. Example: 5 pending
     * bytes plus a 20-byte read give a 25-byte array.
     */
    private void readSocket() throws ServiceException {
        DebugLog.logInfo(TAG, "Socket Read Start");
        readBuffer = new byte[1024];
        int len = 0;
        try {
            len = input.read(readBuffer, 0, readBuffer.length);
            DebugLog.logInfo(TAG, "Num Read: " + len);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServiceException(104);
        }
        // -1 means the stream was closed, either by the peer or by a local shutdownInput. It is
        // treated like an I/O error, so the loop reconnects.
        if (len == -1) {
            throw new ServiceException(104);
        }
        byte[] previousBytes = null;
        byte[] receivedBytes = null;
        byte[] currentBytes = null;
        if (null != pendingBytes) {
            previousBytes = pendingBytes.clone();
        }
        // Only the first len bytes of this copy are used below. The rest of the fresh 1024-byte
        // buffer stays zero.
        receivedBytes = readBuffer.clone();
        if (null != previousBytes) {
            currentBytes = new byte[previousBytes.length + len];
            System.arraycopy(previousBytes, 0, currentBytes, 0, previousBytes.length);
            System.arraycopy(receivedBytes, 0, currentBytes, previousBytes.length, len);
        } else {
            currentBytes = new byte[len];
            System.arraycopy(receivedBytes, 0, currentBytes, 0, len);
        }

        byte[] pending = handleReceivedBytes(currentBytes);
        if (pending != null) {
            pendingBytes = pending.clone();
        } else {
            pendingBytes = null;
        }
    }

    /**
     * Consumes as many complete frames as the array holds. Each pass strips a leading heartbeat,
     * parses an 8-byte header and enqueues the packet with its payload to stateNotifier. It
     * returns the unconsumed tail, which is an empty array when everything was used.
     */
    private byte[] handleReceivedBytes(byte[] receivedBytes) throws ServiceException {
        if (receivedBytes == null) {
            DebugLog.logError(TAG, "Trying to handle null received bytes.");
            return null;
        }
        byte[] pendingDataBytes = null;
        byte[] currentBytes = null;
        currentBytes = receivedBytes.clone();
        while (currentBytes.length > 0) {
            currentBytes = stripHeartbeat(currentBytes);
            // Eight bytes or fewer are kept for the next read, so even a header announcing no
            // payload waits for at least one more byte. Trace: [0,0,0,0] loses one heartbeat,
            // leaves 2 bytes and breaks, so the second heartbeat is handled after the next read.
            if (currentBytes.length <= 8) {
                break;
            } else {
                byte[] packetHeaderBytes = new byte[8];
                System.arraycopy(currentBytes, 0, packetHeaderBytes, 0, 8);
                PacketChunk parsedPacket = PacketChunk.parse(packetHeaderBytes);
                // A header that cannot be parsed, or that announces a negative length, raises 102.
                // run() then stops the loop instead of reconnecting.
                if (parsedPacket == null) {
                    throw new ServiceException(102);
                }

                // Example: 30 bytes are available and the header announces 40 payload bytes. 30 -
                // 8 = 22 < 40, so the loop breaks and all 30 bytes return as pending.
                int dataLen = parsedPacket.getDataLength();
                if (dataLen < 0) {
                    throw new ServiceException(102);
                }
                if (currentBytes.length - 8 < dataLen) {
                    // Wait for the rest of the packet
                    break;
                }
                byte[] dataBytes = new byte[dataLen];
                System.arraycopy(currentBytes, 8, dataBytes, 0, parsedPacket.getDataLength());
                parsedPacket.setPayload(dataBytes);

                stateNotifier.enqueue(parsedPacket);

                // Advances by the packet's getSize(). Any bytes after it become the input for the
                // next frame.
                int remainingLen = currentBytes.length - parsedPacket.getSize();
                if (remainingLen > 0) {
                    pendingDataBytes = new byte[remainingLen];
                    System.arraycopy(currentBytes, parsedPacket.getSize(), pendingDataBytes, 0, pendingDataBytes.length);
                    currentBytes = pendingDataBytes;
                } else {
                    currentBytes = new byte[0];
                }
            }
        }

        return currentBytes;
    }

    /**
     * InetSocketAddress(String, int) resolves the hostname here, on the calling thread.
     */
    private void setServerAddress(String hostname, int port) {
        serverAddress = new InetSocketAddress(hostname, port);
    }

    /**
     * Picks the next server and opens a plain or TLS socket to it, replacing connector, both
     * streams and sendingThread. Errors: 108 when not started, 100 when offline and 101 when no
     * server list could be fetched. Socket exceptions pass through to run().
     */
    private void reconnectSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException, ServiceException {
        // These system properties are process-wide and make later address lookups prefer IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        DebugLog.logInfo(TAG, "ReconnectSocket: Start");
        if (!started.get()) {
            throw new ServiceException(108);
        }
        if (!DeviceUtil.isNetworkConnected(context)) {
            throw new ServiceException(100);
        }

        // Without heartbeatLost, an index past the end drops the list so it is fetched again. With
        // heartbeatLost, the index steps back one so the server that just failed a read is tried
        // again. Example: with two servers and index 2, the list is refetched and the index
        // restarts at 0.
        if (connectionList != null) {
            if (!heartbeatLost.get()) {
                if (connectionIndex >= connectionList.size()) {
                    connectionIndex = 0;
                    connectionList = null;
                }
            } else {
                --connectionIndex;
            }

        }

        // With autoReconnect off, every reconnect fetches a fresh list and starts from its first
        // entry.
        if (connectionList == null || !config.getAutoReconnect()) {
            DebugLog.logInfo(TAG, "ReconnectSocket: Fetch new connectionList...");
            connectionList = fetchConnectionList();
            connectionIndex = 0;
        }

        if (connectionList != null) {
            // set new server address
            LabeledPosition connection = null;
            String hostname = null;
            int port = 0;

            // Locking on this replaces connector, streams and sendingThread as one step. connect()
            // also locks this when starting the worker.
            synchronized (this) {
                connection = connectionList.get(connectionIndex++);

                DebugLog.logInfo(TAG, "ReconnectSocket: Connection IpPort: " + connection.label + "/" + connection.rank + "/" + connectionIndex);
                hostname = connection.label;
                port = connection.rank;
                setServerAddress(hostname, port);

                // establish socket connection to server
                if (config.getSsl()) {
                    connector = new SslConnection(context, serverAddress);
                } else {
                    connector = new PlainConnection(serverAddress);
                }
                connector.connect();

                // The new SendingThread is created here but not started. run() starts it only
                // after the handshake succeeds.
                input = new BufferedInputStream(connector.getInputStream());
                output = new BufferedOutputStream(connector.getOutputStream());
                sendingThread = new SendingThread();
            }
            DebugLog.logInfo(TAG, "ReconnectSocket: Success");
        } else {
            throw new ServiceException(101, null);
        }
    }

    /**
     * Builds a fresh handshake description from the account, device and config, then a new
     * handshaker and timer for it. This connection is registered as the timer's listener.
     */
    private void createHandshake() {
        handshakeInfo = new HandshakeInfoBuilder()
                .setToken(account.getToken())
                .setClientType(account.getTbId())
                .setPlatform("1")
                .setDeviceId(DeviceUtil.getDeviceUuid(context))
                .setAppVersion(DeviceUtil.getVersionName(context))
                .setChannel(DeviceUtil.getLocale())
                .setAppKey(appKey)
                .setSecure(config.getCompressed())
                .setConnectionType(config.getTimeout())
                .setCompressed(true).build();
        handshakeEngine = new ConnectionHandshaker(handshakeInfo);
        handshakeManager = new HandshakeTimer(handshakeEngine);
        handshakeManager.setListener(this);
    }

    // This function will be called within a thread loop in run()
    private void performHandshake() throws ServiceException {
        // A new handshaker is created each time, so the FINISHED check returns early only if it
        // starts out in that state.
        createHandshake();
        if (handshakeEngine.getStatus().getHandshakeStatus() == HandshakeStatus.FINISHED) {
            DebugLog.logWarning(TAG, "HandShake Error: HandShake status already finished.");
            return;
        }
        HandshakeStatus handShakeStatus;
        HandshakeResult result;
        // The timer starts before any socket I/O. If it fires, onTimeout calls disconnect, the
        // pending read fails, and the handshake ends with 106.
        handshakeManager.start();
        DebugLog.logInfo(TAG, "HandShake Start.");
        DebugLog.logInfo(TAG, "HandShakeInfo: " + handshakeInfo.toString());
        ByteBuffer src = ByteBuffer.allocate(1024);
        ByteBuffer dst = ByteBuffer.allocate(1024);
        handShakeStatus = handshakeEngine.getStatus().getHandshakeStatus();
        // Drives the handshaker as a state machine until it reports FINISHED or NOT_HANDSHAKING.
        // It reads from the socket when the handshaker needs input and sends when it has output.
        while (handShakeStatus != HandshakeStatus.FINISHED && handShakeStatus != HandshakeStatus.NOT_HANDSHAKING) {
            switch (handShakeStatus) {
                case NEED_UNWRAP:
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    try {
                        len = input.read(bytes, 0, bytes.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new ServiceException(106);
                    }
                    if (len == -1) {
                        DebugLog.logError(TAG, "Handshake socket read -1.");
                        throw new ServiceException(106);
                    }

                    // src builds up across reads: new bytes go after any left over from the last
                    // unwrap, then flip() exposes all of them for reading.
                    src.put(bytes, 0, len);
                    src.flip();
                    result = handshakeEngine.unwrap(src);
                    // compact() keeps unread bytes for the next unwrap and leaves the position
                    // just after them.
                    src.compact();
                    break;
                case NEED_WRAP:
                    // dst is reset before each wrap. The produced bytes are copied from its start
                    // and sent with forceWriteBuffer, which works before the sending thread has
                    // started.
                    dst.clear();
                    result = handshakeEngine.wrap(dst);
                    int producedBytes = result.getBytesProduced();
                    if (producedBytes > 0) {
                        byte[] producedBytesArray = new byte[producedBytes];
                        dst.rewind();
                        dst.get(producedBytesArray);
                        ByteBuffer buffer = ByteBuffer.wrap(producedBytesArray);
                        if (null != sendingThread) {
                            sendingThread.forceWriteBuffer(buffer);
                        }
                    }
                    break;
                default:
                    break;
            }
            handShakeStatus = handshakeEngine.getStatus().getHandshakeStatus();
        }
        // Ending in NOT_HANDSHAKING counts as failure. The timer stays running here, and run()
        // stops it in its catch block.
        if (handShakeStatus != HandshakeStatus.FINISHED) {
            DebugLog.logError(TAG, "Handshake finish with non-FINISHED state.");
            throw new ServiceException(106);
        }
        handshakeManager.stop();
        DebugLog.logInfo(TAG, "HandShake Finish.");
    }

    /**
     * Tears the socket down so the handshake's blocked read fails, after which run() reports 106
     * and stops the loop.
     */
    @Override
    public void onTimeout() {
        DebugLog.logWarning(TAG, "HandShake Timeout.");
        disconnect();
    }

    /**
     * AlarmTimerService callback. The reconnect alarm resumes the worker loop through reconnect().
     */
    @Override
    public void onAlarm(int id) {
        if (id == RECONNECT_ALARM_ID) {
            reconnect();
        }
    }

    /**
     * Removes at most one heartbeat from the front and resets the miss counter. An array shorter
     * than two bytes, or one not starting with two zero bytes, comes back unchanged.
     */
    private byte[] stripHeartbeat(byte[] currentBytes) {
        if (currentBytes.length < HEARTBEAT_BYTES.length) {
            return currentBytes;
        }
        byte[] checkBytes = new byte[HEARTBEAT_BYTES.length];
        System.arraycopy(currentBytes, 0, checkBytes, 0, checkBytes.length);
        boolean isHeartbeat = Arrays.equals(checkBytes, HEARTBEAT_BYTES);
        if (isHeartbeat) {
            onHeartbeatReceived();
            byte[] newBytes = new byte[currentBytes.length - checkBytes.length];
            System.arraycopy(currentBytes, checkBytes.length, newBytes, 0, newBytes.length);
            return newBytes;
        } else {
            return currentBytes;
        }
    }

    // Heartbeat Functions
    class HeartbeatTask extends TimerTask {

        @Override
        public void run() {
            sendHeartbeat();
        }
    }

    /**
     * Stops any earlier timer first so only one heartbeat timer runs. The first heartbeat goes out
     * at once (delay 0), then every 15 s on the Timer's thread.
     */
    private void startHeartbeat() {
        stopHeartbeat();
        heartbeatTimer = new Timer();
        heartbeatTimer.scheduleAtFixedRate(new HeartbeatTask(), 0, HEARTBEAT_INTERVAL_MS);
        DebugLog.logInfo("Heartbeat", "Heartbeat Start with interval: " + HEARTBEAT_INTERVAL_MS);
    }

    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
            DebugLog.logInfo("Heartbeat", "Heartbeat Stop.");
        }
    }

    /**
     * Trace with no replies: the ticks send and raise heartbeatMisses from 0 to 1, 2 and 3. On the
     * fourth tick 3 > 2, so it disconnects and resets the counter without sending. The count rises
     * even when a write fails, and any received heartbeat resets it to 0.
     */
    private boolean sendHeartbeat() {
        if (!running.get()) return false;
        boolean success = false;
        if (heartbeatMisses > MAX_HEARTBEAT_MISSES) {
            onHeartbeatTimeout();
            heartbeatMisses = 0;
            return success;
        }
        try {
            if (sendingThread != null) {
                success = sendingThread.writeBuffer(ByteBuffer.wrap(HEARTBEAT_BYTES));
            }
        } catch (Exception e) {
            success = false;
        }
        if (!success) {
            DebugLog.logWarning("Heartbeat", "Send Heartbeat: Fail @ Counter: " + heartbeatMisses + "/" + MAX_HEARTBEAT_MISSES);
        } else {
            DebugLog.logInfo("Heartbeat", "Send Heartbeat: Success");
        }
        ++heartbeatMisses;
        return success;
    }

    private void onHeartbeatReceived() {
        heartbeatMisses = 0;
        DebugLog.logInfo("Heartbeat", "Receive Heartbeat.");
    }

    /**
     * disconnect only tears the socket down and leaves the loop flags set. The worker's read
     * failure (104) then leads to a reconnect to the same server.
     */
    private void onHeartbeatTimeout() {
        DebugLog.logInfo("Heartbeat", "Heartbeat Timeout.");
        disconnect();
    }

    // End Heartbeat Function

    class SendingThread extends Thread {
        /**
         * Separate from the outer running flag. It gates this thread's loop and writeBuffer, is
         * set by startSending and is cleared by stopSending.
         */
        private AtomicBoolean running;

        public SendingThread() {
            super();
            running = new AtomicBoolean();
        }

        /**
         * Waits on packetQueue while it is empty, then polls one packet under the lock and writes
         * it outside the lock, so producers are not held up by socket I/O. A failed write is
         * logged and that packet is not retried.
         */
        @Override
        public void run() {
            PacketChunk packet;
            ByteBuffer packetBuffer;
            while (running.get() && !isInterrupted()) {
                packet = null;
                packetBuffer = null;
                synchronized (packetQueue) {
                    if (packetQueue.isEmpty()) {
                        try {
                            packetQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                    // Rechecked after waking, because stopSending or a spurious wakeup can return
                    // with the queue still empty. continue then re-tests running and the interrupt
                    // state before waiting again.
                    if (packetQueue.isEmpty()) continue;
                    packet = packetQueue.poll();
                    packetBuffer = packet.toBuffer();
                }
                try {
                    writeBuffer(packetBuffer);
                } catch (Exception e) {
                    DebugLog.logWarning(TAG, "Sending Thread write data fail: " + e.getMessage());
                }
            }
        }


        /**
         * Heartbeats on the Timer thread and packets on this thread both call this. The lock on
         * this object keeps their bytes from interleaving. It writes the buffer's whole backing
         * array and returns false when stopped or when nothing remains. An I/O failure throws 105
         * only while still running.
         */
        private boolean writeBuffer(ByteBuffer buffer) throws ServiceException {
            if (buffer == null) {
                DebugLog.logError(TAG, "Send Error: Data is null while trying to write data.");
                return false;
            }
            if (!running.get()) return false;

            synchronized (this) {
                if (!buffer.hasRemaining()) {
                    return false;
                }
                byte[] bytes = buffer.array();
                try {

                    output.write(bytes);
                    output.flush();

                    DebugLog.logInfo(TAG, "Send: " + bytes.length + " bytes");
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logError(TAG, "Send Error: Exception when writing to outputStream.");
                    if (running.get()) {
                        throw new ServiceException(105);
                    }
                    return false;
                }
            }
        }

        /**
         * Like writeBuffer, but it ignores the running flag and never throws, so the handshake can
         * send before startSending. Failures only return false.
         */
        private boolean forceWriteBuffer(ByteBuffer buffer) {
            if (buffer == null) {
                DebugLog.logError(TAG, "Send Error: Data is null while trying to write data.");
                return false;
            }

            synchronized (this) {
                if (!buffer.hasRemaining()) {
                    return false;
                }
                byte[] bytes = buffer.array();
                try {
                    DebugLog.logInfo(TAG, "Force send: " + bytes.length + " bytes");

                    output.write(bytes);
                    output.flush();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logError(TAG, "Send Error: Exception when writing to outputStream.");
                    return false;
                }
            }
        }

        public void release() {
        }

        /**
         * Thread.start may be called only once per thread, so each SendingThread starts once.
         * reconnectSocket creates a new one for every connection.
         */
        public void startSending() {
            DebugLog.logInfo(TAG, "SendingThread start.");
            running.set(true);
            start();
        }

        /**
         * Clearing the flag under the queue lock and then notifying wakes a thread parked in
         * packetQueue.wait. That thread then sees running false and leaves its loop, which also
         * ends once the thread is interrupted.
         */
        public void stopSending() {
            DebugLog.logInfo(TAG, "SendingThread close.");
            synchronized (packetQueue) {
                running.set(false);
                packetQueue.notifyAll();
                this.interrupt();
            }
        }
    }

    /**
     * A value of 0 or less keeps the current bound. If the connection is started but disconnected,
     * a reconnect is scheduled at once with the new range.
     */
    public void setReconnectInterval(int min, int max) {
        if (min > 0) minReconnectMs = min;
        if (max > 0) maxReconnectMs = max;
        if (isReady() && getState() == ConnectionState.DISCONNECTED) {
            scheduleReconnect();
        }
    }

    /**
     * Same rules as setReconnectInterval, but for the range used while the reconnecting flag is
     * set.
     */
    public void setLongReconnectInterval(int min, int max) {
        if (min > 0) minLongReconnectMs = min;
        if (max > 0) maxLongReconnectMs = max;
        if (isReady() && getState() == ConnectionState.DISCONNECTED) {
            scheduleReconnect();
        }
    }

    /**
     * Asks AlarmTimerService for an alarm after a random delay from nextReconnectDelay.
     * RECONNECT_ALARM_ID lets onAlarm recognise the alarm and cancelReconnect remove it.
     */
    public void scheduleReconnect() {
        int interval = nextReconnectDelay();
        DebugLog.logInfo(TAG, "Schedule Reconnect with Interval: " + interval);
        AlarmTimerService.getInstance(context).schedule(this, RECONNECT_ALARM_ID, interval, false);
    }

    public void cancelReconnect() {
        DebugLog.logInfo(TAG, "Cancel Schedule Reconnect.");
        AlarmTimerService.getInstance(context).cancel(this, RECONNECT_ALARM_ID);
    }

    /**
     * Picks a uniform random delay in [a, b], both ends included: nextInt(b - a + 1) + a. Example:
     * the defaults 3000 and 5000 give nextInt(2001) + 3000, so 3000 to 5000 ms. The reconnecting
     * flag switches to 300000–600000 ms.
     */
    private int nextReconnectDelay() {
        int a = 0;
        int b = 0;
        Random r = new Random();
        if (reconnecting) {
            a = minLongReconnectMs;
            b = maxLongReconnectMs;
        } else {
            a = minReconnectMs;
            b = maxReconnectMs;
        }
        return (r.nextInt(b - a + 1) + a);
    }

    /**
     * When started, tears down the socket, marks the loop to reconnect and wakes it from
     * reconnectLock. Otherwise handleError finds started false and only logs a warning.
     */
    @Override
    public void reconnect() {
        DebugLog.logInfo(TAG, "Reconnect.");
        if (isReady()) {
            disconnect();
            running.set(true);
            reconnectPending.set(true);
            synchronized (reconnectLock) {
                reconnectLock.notify();
            }
        } else {
            handleError(null);
        }
    }

    /**
     * Returns at once if already started. running and reconnectPending are set before the thread
     * starts, so its first pass opens a socket. If workerThread from an earlier start is still
     * set, it waits on threadLock for run()'s notifyAll.
     */
    @Override
    public void connect() {
        if (started.get()) {
            DebugLog.logInfo(TAG, "Start Error: Connection already started.");
            return;
        }
        running.set(true);
        reconnectPending.set(true);
        heartbeatLost.set(false);
        synchronized (threadLock) {
            if (workerThread != null) {
                try {
                    threadLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            workerThread = null;
        }

        // started must be true before the thread runs, since run() loops only while isReady()
        // holds.
        synchronized (this) {
            started.set(true);
            workerThread = new Thread(this);
            workerThread.start();
        }
        DebugLog.logInfo(TAG, "Connection sStarted.");
    }

    /**
     * Tears down timers, the sending thread, queued packets and the socket, but leaves started and
     * running as they are. A live worker loop then sees its read fail and decides whether to
     * reconnect.
     */
    @Override
    public void disconnect() {
        if (handshakeManager != null) {
            handshakeManager.stop();
        }
        stopHeartbeat();
        cancelReconnect();
        if (sendingThread != null) {
            sendingThread.stopSending();
            sendingThread = null;
        }
        // Packets not yet written are dropped here, including any queued by sendMessage while
        // disconnected.
        packetQueue.clear();
        // Read once: a disconnect on another thread (handleError on the socket thread, a
        // pause) may null the field while this one waits for the lock.
        Connection current = connector;
        if (current != null) {
            synchronized (current) {
                // For plain sockets, shutdownInput comes first so a read blocked on the worker
                // thread returns -1 before the streams close. The TLS path skips both shutdown
                // calls and relies on close.
                if (!config.getSsl()) {
                    try {
                        current.getSocket().shutdownInput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        input = null;
                    }
                }
                if (!config.getSsl()) {
                    try {
                        current.getSocket().shutdownOutput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        output = null;
                    }
                }
                try {
                    current.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // connector is cleared even if close throws, so the next reconnectSocket
                    // always builds a new one.
                    connector = null;
                }
            }
        }
        DebugLog.logInfo(TAG, "Connection Stoped.");
    }

    /**
     * Stops the connection for good. It clears all loop flags, tears down the socket, then
     * interrupts and wakes the worker so it leaves its loop, and finally marks the connection not
     * started. When not started it only logs.
     */
    @Override
    public void handleError(Exception e) {
        if (!started.get()) {
            DebugLog.logWarning(TAG, "Close error: Connection already closed.");
            return;
        }
        reconnectPending.set(false);
        heartbeatLost.set(false);
        running.set(false);
        // Will only stop connection, but not waking up reconnect.
        disconnect();
        if (workerThread != null) {
            workerThread.interrupt();
            synchronized (reconnectLock) {
                reconnectLock.notify();
            }
        }
        started.set(false);
        DebugLog.logWarning(TAG, "Connection Closed.");
    }


    @Override
    public boolean isReady() {
        return started.get();
    }

    /**
     * The inherited flag chooses the long or short delay range in nextReconnectDelay. A started
     * but disconnected connection reschedules at once so the change applies.
     */
    @Override
    public void setReconnecting(boolean newReconnecting) {
        super.setReconnecting(newReconnecting);
        if (isReady() && getState() == ConnectionState.DISCONNECTED) {
            scheduleReconnect();
        }
    }

    /**
     * Both checks only log. The message is still split into packets and queued, and SendingThread
     * sends them once it runs, unless a disconnect clears the queue first.
     */
    @Override
    public void sendMessage(SocketMessage message) {
        if (!isReady()) {
            DebugLog.logError(TAG, "Try to send message when Connection is Closed");
        }

        if (!isConnected()) {
            DebugLog.logWarning(TAG, "Try to send message when Connection is not Connected");
        }

        DebugLog.logInfo(TAG, "TCP send message: " + message.getSerialNumber() + "/" + message.getPageCount() + "/" + message.getId() + "/" + message.getSessionId() + "/" + message.getCreatedAt().getTime());
        this.enqueuePackets(PacketSplitter.split(message));

    }

    /**
     * Adds under the queue lock, and notifyAll wakes the sending thread waiting in its run loop.
     */
    private void enqueuePacket(PacketChunk packet) {
        if (packet == null) {
            DebugLog.logError(TAG, "Send Error: Trying to send a null TBTCPPacket.");
        }
        synchronized (packetQueue) {
            packetQueue.add(packet);
            packetQueue.notifyAll();
        }

    }


    /**
     * Adds the packets in list order, so the single sending thread sends a split message's packets
     * in sequence.
     */
    private void enqueuePackets(List<PacketChunk> packets) {
        if (packets == null || packets.size() == 0) {
            DebugLog.logError(TAG, "Send Error: Trying to send an empty(null/size == 0) list of TBTCPPacket(s).");
        }
        synchronized (packetQueue) {
            packetQueue.addAll(packets);
            packetQueue.notifyAll();
        }
    }

}

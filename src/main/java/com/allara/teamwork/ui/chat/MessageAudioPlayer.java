/*
 * Plays voice messages from a chat fragment's message list through a single AudioPlayback. For a
 * voice row, play either restarts the existing player for the same message at the position saved
 * in the row's AudioState, or stops it and builds a new streaming Opus player for the message's
 * file under the account's tbId. A missing file or a failed start shows an error toast and returns
 * early. Otherwise each FriendMessage passed in is reported as read and marked read. findNextVoice
 * finds the next unread voice message after a list position, and playIfIdle plays only when
 * nothing is playing.
 */
package com.allara.teamwork.ui.chat;

import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AudioConfig;
import unnamed.AudioPlayback;
import unnamed.AudioState;
import unnamed.ChatRowData;
import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.FilePaths;
import unnamed.FriendMessage;
import unnamed.ChatMessage;
import unnamed.MessageRowData;

public class MessageAudioPlayer
{
    private TeamworkApplication app;
    /**
     * Supplies the message list, the key-to-row map and the Context used for file paths, toasts
     * and the player.
     */
    private ChatFragment activity;
    private ConnectionProfile account;
    private ChatKey chatSession;

    //播放控制器
    private AudioPlayback player;
    private AudioPlayback.PlaybackCallback playerListener;

    /**
     * Only read and written through the accessors below. play and stop do not change it.
     */
    private boolean playing;

    public MessageAudioPlayer(TeamworkApplication app, ChatFragment activity, ConnectionProfile account, ChatKey chatSession, AudioPlayback.PlaybackCallback playerListener)
    {
        this.app = app;
        this.activity = activity;
        this.account = account;
        this.chatSession = chatSession;
        this.playerListener = playerListener;
    }

    public boolean getPlaying()
    {
        return playing;
    }

    public void setPlaying(boolean playing)
    {
        this.playing = playing;
    }

    public AudioPlayback getPlayer()
    {
        return player;
    }

    /**
     * Returns null for a negative position or the last index, and finds nothing past the end. The
     * scan starts at position + 1: with 5 items and position 2, it checks indexes 3 and 4. It
     * returns the first unread FriendMessage with content type 2 and status 1, or null if there is
     * none.
     */
    public ChatMessage findNextVoice(int position)
    {
        CopyOnWriteArrayList<ChatRowData> items = activity.getMessageItems();

        if (position < 0 || position == items.size() - 1) {
            return null;
        }

        MessageRowData voiceItem = null;

        for (int i = position; i < items.size(); i++) {
            int nextPos = i + 1;
            if (nextPos > items.size() - 1) {
                break;
            }

            ChatRowData nextItem = items.get(nextPos);
            if (nextItem instanceof MessageRowData) {
                //未读的语音消息(按时间顺序获取)
                ChatMessage msg = ((MessageRowData) nextItem).getMessage();

                if (msg instanceof FriendMessage &&
                        !((FriendMessage) msg).isRead() &&
                        msg.getContentType() == 2 &&
                        msg.getStatus() == 1)
                {
                    voiceItem = (MessageRowData) nextItem;
                    break;
                }
            }
        }

        if (voiceItem != null) {
            return voiceItem.getMessage();
        }

        return null;
    }

    /**
     * Returns without action while the current player is playing, so running audio is not cut off.
     * Otherwise it behaves exactly as play.
     */
    public void playIfIdle(ChatMessage msg)
    {
        if (this.player != null && this.player.isPlaying()) {
            return;
        }

        play(msg);
    }

    public void play(ChatMessage msg)
    {
        // Rows are looked up by message key. A message with no row, or with a non-voice row, skips
        // playback entirely and goes straight to the read update below.
        MessageRowData rowData = activity.getMessageItemsByKey().get(msg.getMessageKey());

        //check is need to stop last playback
        if (rowData != null && rowData.getMessage().getContentType() == 2) {
            AudioState audioState = (AudioState) rowData.getViewState();

            // First playback: the voice file must exist before a player is built. This new player
            // starts from the beginning, unlike the branches below that restore a saved position.
            if (player == null) {
                String path = FilePaths.getVoicePath(activity.getContext().getApplicationContext(), account.getTbId(), msg);

                if (!(new File(path)).exists()) {
                    Toast.makeText(activity.getContext(), R.string.message_audio_error,
                            Toast.LENGTH_SHORT).show();

                    return;
                }

                //start stream
                player = new AudioPlayback(activity.getContext(),
                        msg,
                        path,
                        AudioConfig.opusCodec,
                        AudioPlayback.LoadMode.STREAMING,
                        playerListener);

                if (!player.play(AudioPlayback.StreamType.MUSIC)) {
                    Toast.makeText(activity.getContext(), R.string.message_audio_error,
                            Toast.LENGTH_SHORT).show();

                    return;
                }
            }
            else {
                // Same message as the current player: it is stopped and restarted from the sample
                // and byte position stored in the row's AudioState, which resumes rather than
                // restarts.
                if (player.getSource().getMessageKey().equals(msg.getMessageKey())) {
                    player.stop();
                    //set and continue play last
                    player.setPlayedSamples(audioState.getPosition());
                    player.setBytePosition(audioState.getBytePosition());

                    player.play(AudioPlayback.StreamType.MUSIC);
                }
                else {
                    //check is playing
                    if (player.isPlaying()) {
                        player.stop();
                    }

                    // Different message: the old player has been stopped so two streams never
                    // overlap. It is then replaced by a player for the new file.
                    String path = FilePaths.getVoicePath(activity.getContext().getApplicationContext(), account.getTbId(), msg);

                    if (!(new File(path)).exists()) {
                        Toast.makeText(activity.getContext(), R.string.message_audio_error,
                                Toast.LENGTH_SHORT).show();

                        return;
                    }

                    player = new AudioPlayback(activity.getContext(),
                            msg,
                            path,
                            AudioConfig.opusCodec,
                            AudioPlayback.LoadMode.STREAMING,
                            playerListener);
                    // The new message's own row state supplies the resume point, so a partly heard
                    // voice message continues where it stopped.
                    player.setPlayedSamples(audioState.getPosition());
                    player.setBytePosition(audioState.getBytePosition());

                    if (!player.play(AudioPlayback.StreamType.MUSIC)) {
                        Toast.makeText(activity.getContext(), R.string.message_audio_error,
                                Toast.LENGTH_SHORT).show();

                        return;
                    }
                }
            }
        }

        //update message to read status
        if (msg instanceof FriendMessage) {
            //listened message
            app.getFileSync().submitReadForMessage(chatSession, msg);

            ((FriendMessage) msg).setRead(true);
        }
    }

    /**
     * Only stops a player that is playing. The player object is kept, so a later play of the same
     * message takes the resume path.
     */
    public void stop()
    {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }
}

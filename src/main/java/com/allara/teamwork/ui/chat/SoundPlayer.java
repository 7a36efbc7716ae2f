/*
 * Plays two short sounds from a SoundPool, one for a sent message and one for a received message.
 * loadSounds must be called first: it builds the pool and loads both clips on a background thread.
 * The play methods do nothing while the pool is null. release frees the pool and sets it back to
 * null, after which play calls are ignored until loadSounds runs again.
 */
package com.allara.teamwork.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;

import com.allara.teamwork.R;

import unnamed.DeviceUtil;

public class SoundPlayer {
    private int sentSoundId;
    private int receivedSoundId;
    private Context context;
    private SoundPool soundPool;

    public SoundPlayer(Context context)
    {
        this.context = context;
    }
    @SuppressLint("NewApi")
    public void loadSounds() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SoundPool pool;
                // API 21 and later use AudioAttributes with notification-ringtone usage. Older
                // devices fall back to the legacy constructor, with at most 2 simultaneous streams
                // on the ring stream.
                if (DeviceUtil.getSdkVersion() >= 21) {
                    AudioAttributes audioAttrib = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    pool = new SoundPool.Builder()
                            .setAudioAttributes(audioAttrib)
                            .build();
                } else {
                    pool = new SoundPool(2, AudioManager.STREAM_RING, 0);
                }
                soundPool = pool;
                // Both clips load with priority 0, and the returned sample ids are kept for the
                // play methods.
                sentSoundId = pool.load(context.getApplicationContext(), R.raw.w_shot, 0);
                receivedSoundId = pool.load(context.getApplicationContext(), R.raw.tone_ring, 0);
                return null;
            }

        }.execute();
    }

    public void release()
    {
        if(soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    public void playSentSound()
    {
        if(soundPool != null) {
            // Plays at full volume on both channels, with priority 0, no loop (0) and normal rate
            // (1).
            soundPool.play(sentSoundId, 1, 1, 0, 0, 1);
        }
    }

    public void playReceivedSound()
    {
        if(soundPool != null) {
            soundPool.play(receivedSoundId, 1, 1, 0, 0, 1);
        }
    }
}

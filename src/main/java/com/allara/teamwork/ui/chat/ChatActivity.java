/*
 * Hosts a single ChatFragment in R.id.fragment for one conversation, decoded in onCreate from JSON
 * intent extras as either a Group or a Contact, along with an optional search message key, search
 * constraint and share text that go to the fragment when it is first created. Every touch passes
 * through a gesture detector in dispatchTouchEvent, and recognized gestures, connection state
 * changes, activity results and back presses are relayed to the hosted fragment. A proximity
 * listener, registered in onStart and removed in onStop, switches playback between the music and
 * voice-call streams, shows a touch-blocking overlay near the ear, and sets nearEar, which
 * onKeyDown reads to choose the stream the volume keys adjust.
 */
package com.allara.teamwork.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import unnamed.AudioPlayback;
import unnamed.BaseConnection;
import unnamed.Contact;
import unnamed.Entity;
import unnamed.Group;
import unnamed.ChatMessage;
import unnamed.ServiceLocator;

public class ChatActivity extends BaseActivity implements GestureDetector.OnGestureListener {

    public static final String EXTRA_PARTICIPANT = "EXTRA_PARTICIPANT";
    public static final String EXTRA_IS_GROUP = "EXTRA_IS_GROUP";
    public static final String EXTRA_SEARCH_MESSAGE_KEY = "EXTRA_SEARCH_MESSAGE_KEY";
    public static final String EXTRA_SEARCH_CONSTRAINT = "EXTRA_SEARCH_CONSTRAINT";
    public static final String EXTRA_SHARE_TEXT = "EXTRA_SHARE_TEXT";

    /**
     * Readings at or above 5.0 count as away from the ear and readings below it as near. For
     * example, 0.0 takes the near branch and 5.0 takes the far branch.
     */
    private static final float PROXIMITY_THRESHOLD = 5.0f;
    // Switches voice message playback between speaker and earpiece depending on the proximity sensor
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The first value of a proximity event is the distance the sensor reports, compared
            // against PROXIMITY_THRESHOLD.
            float value = event.values[0];
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
            // Only ChatFragment exposes the player. With another fragment or none, the reading is
            // ignored and nearEar keeps its old value.
            if (fragment != null && fragment instanceof ChatFragment) {
                AudioPlayback player = ((ChatFragment) fragment).getChatInputHandler().getPlayer();
                if (value >= PROXIMITY_THRESHOLD) {
                    nearEar = false;
                    if (player != null && player.isPlaying()) {

                        // The overlay is hidden whether or not anything is playing, so it never
                        // stays up once the phone moves away.
                        if (overlayView.getVisibility() != View.GONE) {
                            overlayView.setVisibility(View.GONE);
                        }
                        if (player.getStreamType() != AudioPlayback.StreamType.MUSIC) {
                            // Changing the stream type takes a stop and a fresh play. The byte
                            // position and played sample count are saved before stop and restored
                            // before play, so playback resumes where it was instead of from the
                            // start.
                            int pos = player.getBytePosition();
                            int samples = player.getPlayedSamples();
                            player.stop();
                            player.setBytePosition(pos);
                            player.setPlayedSamples(samples);
                            player.play(AudioPlayback.StreamType.MUSIC);
                        }
                    } else {
                        if (overlayView.getVisibility() != View.GONE) {
                            overlayView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Near the ear, the overlay is shown only while something is playing. When
                    // nothing plays, its visibility is left unchanged.
                    nearEar = true;
                    if (player != null && player.isPlaying()) {
                        if (overlayView.getVisibility() != View.VISIBLE) {
                            overlayView.setVisibility(View.VISIBLE);
                        }
                        if (player.getStreamType() != AudioPlayback.StreamType.VOICE_CALL) {
                            // Same save, stop, restore and play sequence as the far branch, this
                            // time moving playback onto the voice-call stream.
                            int pos = player.getBytePosition();
                            int samples = player.getPlayedSamples();
                            player.stop();
                            player.setBytePosition(pos);
                            player.setPlayedSamples(samples);
                            player.play(AudioPlayback.StreamType.VOICE_CALL);
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Used only by onKeyDown to change stream volumes.
     */
    private AudioManager audioManager;
    /**
     * getDefaultSensor returns null on a device without a proximity sensor.
     */
    private Sensor proximitySensor;
    private SensorManager sensorManager;
    private ChatMessage.MessageKey searchMessage;
    private GestureDetectorCompat touchHandler;
    private Entity conversation;
    /**
     * Written only by the proximity listener. It starts false, so the volume keys control the
     * music stream until the first near reading.
     */
    private boolean nearEar;
    /**
     * The search constraint and share text are read from the intent and handed only to a newly
     * created fragment.
     */
    private String searchConstraint;
    private String shareText;
    /**
     * Full-screen view found in getActivityTitle2 and toggled by the proximity listener.
     */
    private View overlayView;

    @Override
    public void onStateChanged(BaseConnection conn, BaseConnection.ConnectionState state, Exception error) {
        // The connection state is relayed only to a hosted ChatFragment. With no ChatFragment the
        // change is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null && fragment instanceof ChatFragment) {
            ((ChatFragment) fragment).onConnectionStateChanged(state, error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result goes to whichever fragment is hosted, not only a ChatFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Gesture callbacks come from the gesture detector fed in dispatchTouchEvent; each is relayed to
     * the ChatFragment and reports unhandled when none is hosted.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null && fragment instanceof ChatFragment) {
            return ((ChatFragment) fragment).onTouchDown(event);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null && fragment instanceof ChatFragment) {
            ((ChatFragment) fragment).onTouchUp(event);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null && fragment instanceof ChatFragment) {
            return ((ChatFragment) fragment).dispatchTouchOutside(event);
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event1, float v, float v1) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null && fragment instanceof ChatFragment) {
            return ((ChatFragment) fragment).onTouchScroll(event, event1, v, v1);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null && fragment instanceof ChatFragment) {
            ((ChatFragment) fragment).onTouchLongPress(event);
        }
    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event1, float v, float v1) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null && fragment instanceof ChatFragment) {
            return ((ChatFragment) fragment).onTouchFling(event, event1, v, v1);
        }
        return false;
    }

    // Volume keys control the earpiece stream while the phone is held to the ear
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Away from the ear, the volume keys adjust STREAM_MUSIC. Returning true consumes the key
        // so the default handling doesn't also change a volume. FLAG_SHOW_UI shows the system
        // volume panel. Every other key goes to super.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (!nearEar) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!nearEar) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base onCreate already started finishing, the rest of setup is skipped, so no
        // fragment is added.
        if (isFinishing()) return;

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // The activity is both the context and the gesture listener. The detector only receives
        // events through dispatchTouchEvent.
        touchHandler = new GestureDetectorCompat(this, this);

        // Makes the music stream the default for this window's volume controls, matching the
        // speaker playback path.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent intent = getIntent();
        boolean isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false);
        String participant = intent.getStringExtra(EXTRA_PARTICIPANT);
        // The participant JSON is decoded as a Group when EXTRA_IS_GROUP is true and as a Contact
        // otherwise. The flag defaults to false when absent.
        if (isGroup) {
            conversation = ServiceLocator.getDataStore().fromJson(participant, Group.class);
        } else {
            conversation = ServiceLocator.getDataStore().fromJson(participant, Contact.class);
        }
        String searchMessageStr = intent.getStringExtra(EXTRA_SEARCH_MESSAGE_KEY);
        // The message key is decoded only for a non-empty extra. Otherwise searchMessage stays
        // null.
        if (!TextUtils.isEmpty(searchMessageStr)) {
            searchMessage = ServiceLocator.getDataStore().fromJson(searchMessageStr, ChatMessage.MessageKey.class);
        }
        searchConstraint = intent.getStringExtra(EXTRA_SEARCH_CONSTRAINT);
        shareText = intent.getStringExtra(EXTRA_SHARE_TEXT);
        // setContentView has to come first because getActivityTitle2 and setupToolbar both look up
        // views in this layout.
        setContentView(R.layout.activity_chat);
        getActivityTitle2();
        setupToolbar();

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so adding again would stack a second one; only its toolbar is
        // re-initialized, and the cast assumes a ChatFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment, ChatFragment.newInstance(conversation, searchMessage, searchConstraint, shareText))
                    .commit();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
            if (fragment != null) {
                ((ChatFragment) fragment).initToolbar();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Listening only between onStart and onStop keeps the sensor off while the activity is
            // not visible. Registration errors are printed and not rethrown.
            sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregistration mirrors onStart, with exceptions printed rather than propagated.
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The overlay swallows all touches while it is shown
    private void getActivityTitle2() {
        // Returning true from the touch listener consumes every touch on the overlay, so the views
        // beneath get none while it is visible.
        overlayView = findViewById(R.id.overlay);
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The fragment gets the back press first. A true result means it consumed it and the
        // activity stays open. The cast assumes a BaseFragment.
        if (fragment != null && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before normal dispatch and its result is ignored, so
        // gesture detection never stops views from receiving the touch.
        touchHandler.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void setupToolbar() {
        Toolbar toolbar = getToolbar();
        // The navigation icon closes the chat, the same as the home menu item.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without inflating anything, so the activity adds no menu items of its own.
        return true;
    }
}

/*
 * Checks Core's tap handling end to end. Key events are fed straight into the media-session
 * callback that Core's key manager installed, and the outcome is read from the media keys the
 * shadow AudioManager recorded and from the music volume. setUp saves NEXT for the double tap and
 * VOLUME_UP for the quad tap, starts a fresh Core and sets the volume to 5. Tests idle the main
 * looper so timed decisions run. MainScreenTest reuses mediaButtons and tap against its own Core.
 */
package com.dravilor.podscontrol.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import com.dravilor.podscontrol.struct.Action;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The earbuds' taps, through the KeyEventManager that the running Core created.
 */
@RunWith(RobolectricTestRunner.class)
public class TapActionsTest {

    private Core core;
    private AudioManager audio;
    private MediaSession.Callback buttons;

    /** The media-button callback that the service's KeyEventManager installed on its session. */
    public static MediaSession.Callback mediaButtons(Core core) {
        // Reads private fields by name: Core's keyManager and its session, then the session's
        // mCallback and that object's own mCallback. A rename on either side fails here at run
        // time.
        MediaSession session = ReflectionHelpers.getField(ReflectionHelpers.getField(core, "keyManager"), "session");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
    }

    static void press(MediaSession.Callback buttons, int action, int repeat) {
        // Always the play/pause key; a repeat above 0 marks an auto-repeat of a held key.
        KeyEvent event = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, repeat);
        buttons.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
    }

    /** One double tap of an earbud: the key goes down and up. */
    public static void tap(MediaSession.Callback buttons) {
        press(buttons, KeyEvent.ACTION_DOWN, 0);
        press(buttons, KeyEvent.ACTION_UP, 0);
    }

    @Before
    public void setUp() {
        Settings.setUserAction(Action.NEXT, true);
        Settings.setUserAction(Action.VOLUME_UP, false);
        core = Robolectric.buildService(Core.class).create().startCommand(0, 1).get();
        buttons = mediaButtons(core);
        audio = (AudioManager) core.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    private List<String> dispatched() {
        List<String> keys = new ArrayList<>();
        // Each key is written as its code plus down or up. The record is cleared after reading, so
        // the next call sees only newer keys.
        for (KeyEvent e : shadowOf(audio).getDispatchedMediaKeyEvents()) {
            keys.add(e.getKeyCode() + (e.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
        }
        shadowOf(audio).clearDispatchedMediaKeyEvents();
        return keys;
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void doubleAndQuadTapsPerformTheirChosenActions() {
        int before = volume();
        tap(buttons);
        // A lone tap is held back until no second one follows, then sends NEXT as a down and up
        // pair.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT + " down", KeyEvent.KEYCODE_MEDIA_NEXT + " up"), dispatched());

        tap(buttons);
        tap(buttons);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Two taps make a quad tap: no media key at all, and the volume rises one step, from 5 to
        // 6.
        assertEquals(List.of(), dispatched());
        assertEquals(before + 1, volume());
    }

    @Test
    public void aChangedChoiceTakesEffectAtOnce() {
        // Calling the listener directly stands in for the settings screen; the new choices apply
        // to the very next taps without restarting Core.
        core.getOnActionChangedListener().onChanged(Action.PREVIOUS, true);
        tap(buttons);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PREVIOUS + " down", KeyEvent.KEYCODE_MEDIA_PREVIOUS + " up"), dispatched());

        core.getOnActionChangedListener().onChanged(Action.NOTHING, false);
        int before = volume();
        tap(buttons);
        tap(buttons);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(), dispatched());
        assertEquals(before, volume());
    }

    @Test
    public void keyUpsAndRepeatsAreNoTaps() {
        // Only a key-down with repeat 0 starts a tap.
        press(buttons, KeyEvent.ACTION_UP, 0);
        press(buttons, KeyEvent.ACTION_DOWN, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(), dispatched());
    }

    @Test
    public void onlyASecondTapWithinTheWindowMakesAQuadTap() {
        int before = volume();
        tap(buttons);
        // Half a second after a tap nothing has fired yet. By a full second the first tap has sent
        // NEXT, so the later tap starts anew and the two yield two NEXT pairs (four keys) with no
        // volume change.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(List.of(), dispatched());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        tap(buttons);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(4, dispatched().size());
        assertEquals(before, volume());
    }

    @Test
    public void stoppingTheServiceDropsAPendingTap() {
        tap(buttons);
        // Stopping Core before the wait ends means the held tap never sends its key.
        core.stopService();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(), dispatched());
    }
}

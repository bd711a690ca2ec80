/*
 * Owns a media session that takes the headset's media button and holds one flag plus one pending
 * runnable on the main-thread handler to tell one press from two. A press either posts doubleTap
 * for 700 ms or, if one is pending, cancels it and runs the quad-tap action. Both actions go
 * through perform, which sends a media key with the session briefly inactive or changes the music
 * volume. close must be called to cancel a pending tap and release the session.
 */
package com.dravilor.podscontrol.core.key.event;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.dravilor.podscontrol.App;
import com.dravilor.podscontrol.core.Settings;
import com.dravilor.podscontrol.struct.Action;

/**
 * Принимает медиа-кнопки наушников и выполняет выбранные юзером действия. Каждое нажатие
 * медиа-кнопки это двойной тап наушника; второе в пределах {@link #QUAD_TAP_WINDOW} делает четверной.
 */
public class KeyEventManager {

    /** Окно ожидания второго двойного тапа, мс */
    private static final long QUAD_TAP_WINDOW = 700;

    private final AudioManager audioManager;
    private final MediaSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Read once at construction; later changes reach this object only through setUserAction.
     */
    private Action doubleTapAction = Settings.getUserAction(true);
    private Action quadTapAction = Settings.getUserAction(false);

    /** Ждём ли второй двойной тап */
    private boolean waitingSecondTap;

    /**
     * Runs only if no second press came within the window; it clears the flag so the next press
     * starts a fresh wait.
     */
    private final Runnable doubleTap = new Runnable() {
        @Override
        public void run() {
            waitingSecondTap = false;
            perform(doubleTapAction);
        }
    };

    public KeyEventManager() {
        Context context = App.getInstance();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        session = new MediaSession(context, KeyEventManager.class.getSimpleName());
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        // The session reports itself as playing, which the system takes into account when choosing
        // the session that gets media buttons.
        session.setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        session.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the first ACTION_DOWN of a press counts; ACTION_UP and auto-repeat downs
                // are consumed without a tap.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    onTap();
                // Returning true consumes every media-button intent, including ignored ones.
                return true;
            }
        });
        session.setActive(true);
    }

    private void onTap() {
        if (waitingSecondTap) {
            // Example: presses at 0 ms and 400 ms. The first posts doubleTap for 700 ms, and the
            // second removes it and performs quadTapAction. A lone press performs doubleTapAction
            // at 700 ms.
            handler.removeCallbacks(doubleTap);
            waitingSecondTap = false;
            perform(quadTapAction);
        } else {
            waitingSecondTap = true;
            handler.postDelayed(doubleTap, QUAD_TAP_WINDOW);
        }
    }

    /**
     * NOTHING falls to the default branch and does nothing.
     */
    private void perform(Action action) {
        switch (action) {
            case PLAY_PAUSE:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                break;
            case NEXT:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                break;
            case PREVIOUS:
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;
            case VOLUME_UP:
                // Moves the music stream one step and shows the system volume panel.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            default:
                break;
        }
    }

    /**
     * Сессия на время отправки неактивна, чтобы клавиша дошла до плеера.
     */
    private void sendMediaKey(int keyCode) {
        session.setActive(false);
        // A full key press, down then up, with the same key code.
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        session.setActive(true);
    }

    /**
     * @param a           новое действие
     * @param isDoubleTap true для двойного нажатия, false для четверного
     */
    public void setUserAction(Action a, boolean isDoubleTap) {
        if (isDoubleTap)
            doubleTapAction = a;
        else
            quadTapAction = a;
    }

    /**
     * Освобождение медиа-сессии.
     */
    public void close() {
        // Removing the pending runnable first keeps a late double tap from using a released
        // session.
        handler.removeCallbacks(doubleTap);
        session.release();
    }
}

/*
 * Wraps the AudioManager for AudioService in two ways: an AudioFocusRequest, used from API 26, and
 * the older stream request with this object as listener. Both ways report changes to
 * onAudioFocusChange. That method writes the service's focusState, sets the player volume and
 * calls the service's pause or resume.
 */
package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for the audio service and applies focus changes to it:
 * a transient loss pauses playback until the focus returns, a loss that allows ducking lowers the
 * volume, a permanent loss pauses for good.
 */
class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusManager(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Each method returns true only when the AudioManager answers AUDIOFOCUS_REQUEST_GRANTED.
     */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestStreamFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonStreamFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A focus gain restores full volume after ducking and resumes only playback that a
        // transient loss paused.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = FocusState.Focused;
            if (service.player != null) {
                service.player.setVolume(1.0f, 1.0f);
            }
            service.resumeIfAutoResume();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            service.focusState = FocusState.NoFocusCanDuck;
            if (service.player != null) {
                // Ducking plays at 20% volume (0.2 on both channels) until focus returns.
                service.player.setVolume(0.2f, 0.2f);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            service.focusState = FocusState.NoFocusNoDuck;
            // pause(false) sets the service's autoResume, so a later GAIN resumes; pause(true) on
            // a permanent loss clears it.
            service.pause(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            service.focusState = FocusState.NoFocusNoDuck;
            service.pause(true);
        }
    }
}

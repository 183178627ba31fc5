package com.mivorio.dev385961.app363563;

import android.media.MediaPlayer;

/** The MediaPlayer of the audio service; a live stream cannot seek. */
class AudioPlayer extends MediaPlayer {

    private final boolean live;

    AudioPlayer(boolean live) {
        super();
        this.live = live;
    }

    boolean isCommandSupported(PlayerCommand.Command command) {
        return command != PlayerCommand.Command.SEEK_TO || !live;
    }
}

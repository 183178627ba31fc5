package com.mivorio.dev385961.app363563;

/** Whether the audio service holds the audio focus, and if not whether it may play ducked. */
enum FocusState {
    NoFocusNoDuck,
    NoFocusCanDuck,
    Focused
}

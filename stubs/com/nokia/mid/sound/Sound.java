package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves. It makes
 * no audio but keeps its state: play makes it SOUND_PLAYING and stop makes it
 * SOUND_STOPPED, each told to its listener. With no audio, a tone played a set
 * number of times has ended once play returns; play(0) loops until stop.
 */
public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_TONE = 1;

    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        setState(SOUND_PLAYING);
        if (loop != 0) {
            state = SOUND_STOPPED;
        }
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    private void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.soundStateChanged(this, state);
        }
    }
}

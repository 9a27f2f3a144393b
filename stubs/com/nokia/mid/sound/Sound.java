// Stand-in for the phone maker's tone player, which no registry serves. The player is a device, so
// this one keeps the tune data and whether it is playing, and makes no sound.
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;
    private final int type;
    private boolean playing;
    private int loops;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /** Starts the tune; a loop count of 0 repeats it until stop. */
    public void play(int loop) {
        // Only records it; no tune plays, unlike Nokia's.
        loops = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}

// Stands in for the media SDK's AudioDeviceManager: holds the audio device the sessions use.
package com.opentok.android;

public class AudioDeviceManager {

    private static BaseAudioDevice audioDevice;

    public static void setAudioDevice(BaseAudioDevice device) {
        audioDevice = device;
    }

    static BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }
}

// Stands in for the media SDK's base class of custom audio devices (the SDK is not served whole here).
// The session starts the device's renderer when it connects and stops it when it disconnects.
package com.opentok.android;

public abstract class BaseAudioDevice {

    public abstract boolean startRenderer();

    public abstract boolean stopRenderer();
}

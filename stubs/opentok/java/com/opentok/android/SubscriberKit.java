// Stands in for the media SDK's SubscriberKit: shows a remote party's stream.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    private final BaseVideoRenderer renderer;
    private final Stream stream;
    SubscriberListener listener;

    SubscriberKit(Context context, Stream stream) {
        this.renderer = new BaseVideoRenderer(context);
        this.stream = stream;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    public Stream getStream() {
        return stream;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    /**
     * Gives a blank View that never shows video, whereas the SDK's view draws the remote stream.
     */
    public View getView() {
        return renderer.getView();
    }
}

// Stands in for the media SDK's Publisher: a PublisherKit using the device cameras.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    private boolean frontCamera = true;

    Publisher(Context context) {
        super(context);
        getView().setScaleX(-1f);
    }

    /**
     * Switches between the front and the back camera; the front camera's preview is mirrored.
     */
    public void cycleCamera() {
        frontCamera = !frontCamera;
        getView().setScaleX(frontCamera ? -1f : 1f);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }
}

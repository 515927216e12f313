// Stands in for the media SDK's Publisher: a PublisherKit using the device cameras.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    Publisher(Context context) {
        super(context);
    }

    /**
     * Switches between the front and the back camera; there is no camera here.
     */
    public void cycleCamera() {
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

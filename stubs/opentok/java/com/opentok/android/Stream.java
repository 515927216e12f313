// Stands in for the media SDK's Stream: one party's audio and video in a session.
package com.opentok.android;

public class Stream {

    private final String streamId;

    Stream(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamId() {
        return streamId;
    }
}

// Stands in for the media SDK's Session (its native half is not served, so nothing goes on the wire).
// Events reach the listeners on the main thread, as the SDK delivers them. No real peer exists: once
// the customer publishes, the professional's stream arrives; dropRemoteStream() and raiseError() let
// a test act as that remote side or as the network.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    /**
     * The session most recently connected, the one the hooks below act on.
     */
    private static Session current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private SessionListener listener;
    private boolean connected;
    private PublisherKit publisher;
    private SubscriberKit subscriber;
    private Stream remoteStream;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(String token) {
        current = this;
        handler.post(() -> {
            connected = true;
            BaseAudioDevice audioDevice = AudioDeviceManager.getAudioDevice();
            if (audioDevice != null) {
                audioDevice.startRenderer();
            }
            listener.onConnected(this);
        });
    }

    public void publish(PublisherKit publisher) {
        handler.post(() -> {
            if (!connected) {
                return;
            }
            this.publisher = publisher;
            publisher.stream = new Stream(sessionId + "-customer");
            if (publisher.listener != null) {
                publisher.listener.onStreamCreated(publisher, publisher.stream);
            }
            remoteStream = new Stream(sessionId + "-professional");
            listener.onStreamReceived(this, remoteStream);
        });
    }

    public void subscribe(SubscriberKit subscriber) {
        handler.post(() -> {
            if (!connected) {
                return;
            }
            this.subscriber = subscriber;
            if (subscriber.listener != null) {
                subscriber.listener.onConnected(subscriber);
            }
        });
    }

    /**
     * Does nothing when the session is not connected, so a second call is harmless.
     */
    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        handler.post(() -> {
            if (publisher != null && publisher.listener != null) {
                publisher.listener.onStreamDestroyed(publisher, publisher.stream);
            }
            if (subscriber != null && subscriber.listener != null) {
                subscriber.listener.onDisconnected(subscriber);
            }
            publisher = null;
            subscriber = null;
            remoteStream = null;
            BaseAudioDevice audioDevice = AudioDeviceManager.getAudioDevice();
            if (audioDevice != null) {
                audioDevice.stopRenderer();
            }
            listener.onDisconnected(this);
        });
    }

    /**
     * The remote party leaves the connected session: its stream is dropped.
     */
    public static void dropRemoteStream() {
        Session session = current;
        if (session == null || !session.connected || session.remoteStream == null) {
            return;
        }
        Stream stream = session.remoteStream;
        session.remoteStream = null;
        session.subscriber = null;
        session.handler.post(() -> session.listener.onStreamDropped(session, stream));
    }

    /**
     * Reports an error to the listener of the domain: the session, its publisher or its subscriber.
     */
    public static void raiseError(OpentokError.Domain domain, OpentokError.ErrorCode code, String message) {
        Session session = current;
        if (session == null) {
            return;
        }
        OpentokError error = new OpentokError(domain, code, message);
        session.handler.post(() -> {
            switch (domain) {
                case SessionErrorDomain:
                    session.listener.onError(session, error);
                    break;
                case PublisherErrorDomain:
                    if (session.publisher != null && session.publisher.listener != null) {
                        session.publisher.listener.onError(session.publisher, error);
                    }
                    break;
                case SubscriberErrorDomain:
                    if (session.subscriber != null && session.subscriber.listener != null) {
                        session.subscriber.listener.onError(session.subscriber, error);
                    }
                    break;
            }
        });
    }

    public static class Builder {
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }
}

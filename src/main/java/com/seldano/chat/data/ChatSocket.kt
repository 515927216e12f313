package com.seldano.chat.data

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject
import java.net.URI

/**
 * The chat's Socket.IO connection, authenticated with the API key and the session token. It is
 * ready once connected and inside the professional's room.
 */
class ChatSocket(baseUrl: String, apiKey: String, sessionToken: String?) {

    private val socket: Socket = IO.socket(
        URI.create(baseUrl),
        IO.Options.builder().setAuth(mapOf("apiKey" to apiKey, "token" to sessionToken)).build()
    )

    @Volatile
    private var inRoom = false

    init {
        socket.on(EVENT_ENTER_ROOM) { inRoom = true }
        socket.on(Socket.EVENT_DISCONNECT) { inRoom = false }
    }

    fun on(event: String, listener: Emitter.Listener) {
        socket.on(event, listener)
    }

    fun connect() {
        socket.connect()
    }

    fun disconnect() {
        socket.disconnect()
    }

    fun off() {
        socket.off()
    }

    fun isReady(): Boolean = socket.connected() && inRoom

    fun enterRoom(hash: String) {
        socket.emit(EVENT_ENTER_ROOM, hash)
    }

    // The latest messages of the room
    fun getMessageList(roomId: Int, limit: Int) {
        socket.emit(EVENT_MESSAGE_LIST, roomId, limit)
    }

    // Direction 1: the messages older than firstMessageId; 0: the newer ones
    fun getMessageList(roomId: Int, limit: Int, firstMessageId: String?, direction: Int) {
        socket.emit(EVENT_MESSAGE_LIST, roomId, limit, firstMessageId, direction)
    }

    fun sendMessage(message: JSONObject) {
        socket.emit(EVENT_MESSAGE, message)
    }

    companion object {
        const val EVENT_DOCTOR_LIST = "doctor list"
        const val EVENT_ENTER_ROOM = "enter room"
        const val EVENT_MESSAGE_LIST = "message list"
        const val EVENT_MESSAGE = "chat message"
        const val EVENT_MESSAGE_STATUS = "message status"
        const val EVENT_TYPING = "typing"
        const val EVENT_STOP_TYPING = "stop typing"
    }
}

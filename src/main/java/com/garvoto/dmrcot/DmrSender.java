package com.garvoto.dmrcot;

/**
 * The link to the DMR controller under the name the plug-in's parts use: TCPClient itself.
 */
public class DmrSender extends TCPClient {
    public DmrSender() {
    }

    public DmrSender(OnMessageReceived listener) {
        super(listener);
    }
}

// Stand-in for the TAK host's comms: the send path behind the external dispatcher. Each event is
// recorded as sent to the servers (a copy, as it was when sent) and handed to every registered
// CommsLogger.
package com.atakmap.comms;

import com.atakmap.coremap.cot.event.CotEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommsMapComponent {
    private static final CommsMapComponent instance = new CommsMapComponent();

    private final List<CommsLogger> loggers = new CopyOnWriteArrayList<>();
    private final List<CotEvent> sent = new CopyOnWriteArrayList<>();

    public static CommsMapComponent getInstance() {
        return instance;
    }

    public void registerCommsLogger(CommsLogger logger) {
        loggers.add(logger);
    }

    public void unregisterCommsLogger(CommsLogger logger) {
        loggers.remove(logger);
    }

    /** The events sent to the servers, oldest first. */
    public List<CotEvent> getSentEvents() {
        return sent;
    }

    public void sendCot(CotEvent event) {
        sent.add(CotEvent.parse(event.toString()));
        for (CommsLogger logger : loggers) {
            logger.logSend(event, "servers");
        }
    }
}

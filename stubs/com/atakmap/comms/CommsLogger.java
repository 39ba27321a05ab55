// Stand-in for the TAK host's comms logger: told of each CoT event the host sends or receives,
// and disposed of when let go.
package com.atakmap.comms;

import com.atakmap.coremap.cot.event.CotEvent;

public interface CommsLogger {
    void logSend(CotEvent event, String destination);

    void logSend(CotEvent event, String[] destinations);

    void logReceive(CotEvent event, String clientUid, String userTo);

    void dispose();
}

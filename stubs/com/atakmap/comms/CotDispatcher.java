// Stand-in for the TAK host's CoT dispatcher: dispatch(event) hands the event to where this
// dispatcher leads (the map, or the host's send path).
package com.atakmap.comms;

import com.atakmap.coremap.cot.event.CotEvent;

import java.util.function.Consumer;

public class CotDispatcher extends e {
    private final Consumer<CotEvent> target;

    public CotDispatcher(Consumer<CotEvent> target) {
        this.target = target;
    }

    public void dispatch(CotEvent event) {
        target.accept(event);
    }

    @Override
    public void a(CotEvent event) {
        dispatch(event);
    }
}

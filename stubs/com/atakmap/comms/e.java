// Stand-in for the TAK host's obfuscated CoT dispatcher base: a(event) is CotDispatcher.dispatch(event).
package com.atakmap.comms;

import com.atakmap.coremap.cot.event.CotEvent;

public abstract class e {
    public abstract void a(CotEvent event);
}

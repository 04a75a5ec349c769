/*
 * App event named "jt_session_tracking" that carries a session state and an action dimension. One
 * constructor also sets a value in the unit of the given TimeUnitGroup. The other keeps the 0.0
 * value passed to the superclass.
 */
package io.belriza;

import java.util.Date;

class SessionTrackingEvent extends AppEvent {
    SessionTrackingEvent(String sessionState, String action, double eventValue, TimeUnitGroup group, Date date) {
        super("jt_session_tracking", 0.0, null, null, date);

        addDimension(Dimension.JT_ACTION, action);
        setValue(eventValue, group.getTimeUnit());
        setSessionState(sessionState);
    }

    SessionTrackingEvent(String sessionState, String action,  Date date) {
        super("jt_session_tracking", 0.0, null, null, date);

        addDimension(Dimension.JT_ACTION, action);
        setSessionState(sessionState);
    }
}

// Stand-in for the platform's SetFilterEvent.
package kd.bos.form.events;

import java.util.EventObject;

public class SetFilterEvent extends EventObject {

    public SetFilterEvent(Object source) {
        super(source);
    }
}

// Stand-in for the platform's BeforeClosedEvent: a page is about to close.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEvent {

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}

// Stand-in for the platform's BeforeDoOperationEventArgs: an operation is about to run; its source is the operation.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEvent {

    public BeforeDoOperationEventArgs(Object operation) {
        super(operation);
    }
}

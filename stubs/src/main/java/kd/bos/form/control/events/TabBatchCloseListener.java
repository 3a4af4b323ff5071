// Stand-in for the platform's TabBatchCloseListener.
package kd.bos.form.control.events;

public interface TabBatchCloseListener {

    void tabBatchClose(TabBatchCloseEvent event);
}

// Stand-in for the platform's TabCloseListener.
package kd.bos.form.control.events;

public interface TabCloseListener {

    void tabClose(TabCloseEvent event);
}

// Stand-in for the platform's SearchEnterListener: hears a tree search.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}

// Stand-in for the platform's ItemClickListener: hears toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}

// Stand-in for the platform's LoadCustomControlMetasArgs.
package kd.bos.form.events;

import java.util.EventObject;

public class LoadCustomControlMetasArgs extends EventObject {

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }
}

// Stand-in for the platform's CodeEditListener: the code editor asks for hints on the words typed.
package kd.bos.form.field.events;

import java.util.Map;

public interface CodeEditListener {

    void customHints(Map<String, Object> word);
}

// Stand-in for the platform's CodeEdit: a code editor with its text, the selected text and hint requests.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.events.CodeEditListener;

public class CodeEdit extends Control {

    private final List<CodeEditListener> hintListeners = new ArrayList<>();
    private String text = "";
    private String selectionText = "";

    public void addCustomHintsListerner(CodeEditListener listener) {
        addOnce(hintListeners, listener);
    }

    /** Host entry: the editor asks for hints on the words typed. */
    public void customHints(Map<String, Object> word) {
        hintListeners.forEach(listener -> listener.customHints(word));
    }

    public String getText() {
        return text;
    }

    /** Also the host entry for typing. */
    public void setText(String text) {
        this.text = text;
    }

    public String getSelectionText() {
        return selectionText;
    }

    /** Host entry: text is selected in the editor. */
    public void setSelectionText(String selectionText) {
        this.selectionText = selectionText;
    }
}

// Stand-in for the platform's TextEdit: a text field's control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
}

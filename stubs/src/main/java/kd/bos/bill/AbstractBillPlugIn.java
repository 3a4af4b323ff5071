// Stand-in for the platform's AbstractBillPlugIn: a plug-in of a bill page.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}

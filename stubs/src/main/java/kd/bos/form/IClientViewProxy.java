// Stand-in for the platform's IClientViewProxy: the actions a page sends to the browser.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    void setEntryProperty(String key, String property, Object value);
}

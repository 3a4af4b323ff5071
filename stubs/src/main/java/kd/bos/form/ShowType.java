// Stand-in for the platform's ShowType: how a page is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NewTabPage
}

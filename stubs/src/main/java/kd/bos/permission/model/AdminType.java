// Stand-in for the platform's AdminType: the kinds of administrator.
package kd.bos.permission.model;

public enum AdminType {
    Administrator
}

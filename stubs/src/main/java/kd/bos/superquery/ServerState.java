// Stand-in for the platform's query service state.
package kd.bos.superquery;

public enum ServerState {
    NORMAL
}

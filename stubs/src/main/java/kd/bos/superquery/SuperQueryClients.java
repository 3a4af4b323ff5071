// Replacement of the query service's client factory.
package kd.bos.superquery;

public class SuperQueryClients {

    public static SuperQueryClient create(String serviceName) {
        return new SuperQueryClient();
    }
}

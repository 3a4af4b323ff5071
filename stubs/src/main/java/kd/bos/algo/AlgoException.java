// Stand-in for the platform's AlgoException: a failure of a query or a data set.
package kd.bos.algo;

public class AlgoException extends RuntimeException {

    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}

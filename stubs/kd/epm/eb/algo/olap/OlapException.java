// Stand-in for the MDX engine's checked exception (kd.epm.eb.algo.olap.OlapException).
package kd.epm.eb.algo.olap;

public class OlapException extends Exception {

    public OlapException(String message) {
        super(message);
    }

    public OlapException(String message, Throwable cause) {
        super(message, cause);
    }
}

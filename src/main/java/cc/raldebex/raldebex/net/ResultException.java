/*
 * Carries a server error code and message from ResultDataSubscriber.onNext into its onError
 * mapping.
 */
package cc.raldebex.raldebex.net;

public class ResultException extends Exception {

    int code;

    String message;

    public ResultException(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

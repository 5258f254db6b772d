/*
 * Callback that reports whether an operation succeeded.
 */
package app.callback;

public interface BooleanCallback {

    void onResult(boolean isSuccess);
}

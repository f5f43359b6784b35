/*
 * Single-method callback for running an action without arguments or result.
 */
package zennevia.app;

public interface ActionCallback {

    void onAction();

}

/*
 * Callback that passes an int value from a UiComponent to a handler.
 */
package unnamed;

public interface Listener {
    void handle(UiComponent component, int value);

}

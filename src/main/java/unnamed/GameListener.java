/*
 * Receives widget presses, with the key code as id, and state changes.
 */
package unnamed;

public interface GameListener {

    void onButtonPressed(Object source, int id);

    void onStateChanged(Object source, boolean byUser);
}

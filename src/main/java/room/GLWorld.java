package room;

import javax.microedition.midlet.MIDlet;

/**
 * Base of the game MIDlet; GameCanvas takes its Display from it.
 */
public abstract class GLWorld extends MIDlet {
}

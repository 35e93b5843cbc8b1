/*
 * Stand-in for the outside base class of the game's MIDlet, a tool's wrapper that no
 * registry serves. It is a plain MIDlet and adds nothing of its own.
 */
package javay.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public abstract class MIDhack extends MIDlet {
}

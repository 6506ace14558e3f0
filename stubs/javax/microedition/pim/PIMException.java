/*
 * Stand-in for the phone's JSR-75 PIM API: a list that can't be read.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException(String message) {
		super(message);
	}
}

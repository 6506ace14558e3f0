/*
 * Stand-in for the phone's JSR-75 PIM API, which no registry serves: only the members the game
 * calls. The contact list is read from the text file named by the system property
 * "contacts.file", a contact a line: name;number[;number...].
 */
package javax.microedition.pim;

public class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static final PIM instance = new PIM();

	public static PIM getInstance() {
		return instance;
	}

	public ContactList openPIMList(int type, int mode) throws PIMException {
		return new ContactList(System.getProperty("contacts.file"));
	}
}

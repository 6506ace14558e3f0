/*
 * Stand-in for the phone's JSR-75 PIM API: the contacts, read from a text file.
 */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;

public class ContactList {

	private final Vector contacts = new Vector();

	ContactList(String file) throws PIMException {
		if (file == null) {
			throw new PIMException("no contacts file");
		}
		try {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				if (!line.isBlank()) {
					contacts.addElement(new Contact(line.trim().split(";")));
				}
			}
		} catch (IOException e) {
			throw new PIMException(e.toString());
		}
	}

	public Enumeration items() {
		return contacts.elements();
	}

	/**
	 * Here close does nothing, unlike JSR-75, where later calls on a closed list throw
	 * PIMException.
	 */
	public void close() {
	}
}

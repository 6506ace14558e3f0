/*
 * Stand-in for the phone's JSR-75 PIM API: one contact, a name and its numbers.
 */
package javax.microedition.pim;

public class Contact {

	public static final int FORMATTED_NAME = 105;
	public static final int TEL = 115;

	private final String[] fields;

	Contact(String[] fields) {
		this.fields = fields;
	}

	public int countValues(int field) {
		return field == TEL ? fields.length - 1 : 1;
	}

	public String getString(int field, int index) {
		return field == TEL ? fields[1 + index] : fields[0];
	}
}

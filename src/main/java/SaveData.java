import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Settings are kept at index 0 of one-element arrays.
 */
public final class SaveData {

	public static int[] languageSlot		= { 0 };
	public static int[] volume		= { 50 };
	public static int[] soundOn		= { 0 };
	public static byte[] accountName		= new byte[12];
	public static byte[] newName	= new byte[12];
	public static int[] rememberPassword		= { 1 };
	public static byte[] password		= new byte[12];
	public static byte[] currentPassword		= new byte[12];
	public static byte[] newPassword		= new byte[12];
	public static byte[] renamePassword		= new byte[12];
	public static byte[] savedPassword		= new byte[12];
	public static byte[] searchName		= new byte[12];
	public static byte[] profileName	= new byte[12];
	public static int[] hideResults			= { 0 };
	public static int[] showResultsToAll			= { 1 };
	public static int[] showResultsToFriends			= { 0 };
	public static byte[] phoneNumber		= new byte[20];
	public static byte[] valueBuffer	= new byte[20];
	public static int[] counterValues	= { Integer.MAX_VALUE };
	public static int[] thresholds		= { 2 };
	public static byte[] messageSubject		= new byte[32];
	public static byte[] messageText	= new byte[256];
	public static byte[] challengeCode		= new byte[12];
	public static String propertyText;
	public static final byte[] SIGNATURE;

	/**
	 * Reads an application property and sets <code>propertyText</code> to this value.
	 * If the property can not be found the propertyText is left unchanged.
	 * @param name
	 */
	public static void loadProperty(String name) {
		try {
			// getAppProperty returns null for a missing property; the exception is caught and
			// propertyText keeps its old value.
			propertyText = ( (MIDlet) Main.instance ).getAppProperty( name ).trim();
		} catch (Exception e) {

		}
	}
	

	/**
	 * Returns the next token in the current property text. A token is defined as the next word.
	 * @return <code>String</code> object containing the next word, or null if that word is "null"
	 * and more text follows it, or if there are no more words in this property.
	 */
	public static String nextToken() {
		String token = null;
		try {
			// With no text left, propertyText is null and the caught exception makes this return
			// null.
			int space = propertyText.indexOf( ' ' );
			if ( space == -1 ) {
				// The last word is returned as it is, even if it reads "null".
				token = propertyText;
				propertyText = null;
			} else {
				token = propertyText.substring( 0, space ).trim();
				propertyText = propertyText.substring( space ).trim();
				if ( token.toLowerCase().equals( "null" ) ) {
					token = null;
				}
			}
		} catch (Exception e) {
		}
		return token;
	}

	public static int nextInt() {
		try {
			return Integer.parseInt( nextToken() );
		} catch ( Exception e ) {

		}
		// -1 also stands for a missing or non-numeric token, so a real -1 cannot be told apart.
		return -1;
	}

	/**
	 * The store is rebuilt with exactly one record: two ints, 12 bytes, 12 bytes, one int, 36
	 * bytes in total. loadRecords reads the same fields in the same order.
	 */
	public static void saveRecords() {
	    final String RECORD_NAME = "MISCONNECT";
		RecordStore recStore = null;
		//Delete old record
		try {
			RecordStore.deleteRecordStore(RECORD_NAME);
		} catch (Throwable t) {
		}
		//Create a new empty record
		try {
			recStore = RecordStore.openRecordStore(RECORD_NAME, true);
		} catch (Throwable t1) {
		}
		if (recStore != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt( languageSlot[0] );
				dos.writeInt( volume[0] );
				dos.write( accountName );
			   	dos.write( savedPassword );
				dos.writeInt( rememberPassword[0] );
				byte[] b = baos.toByteArray();
				recStore.addRecord(b, 0, b.length);
			} catch (Throwable t) {
			} finally {
				try {
					recStore.closeRecordStore();
				} catch (Throwable t) {
				}
			}
		}
	}


	/**
	 * Reads the saved settings back from the record store.
	 */
	public static void loadRecords()	{
	    final String RECORD_NAME = "MISCONNECT";
		RecordStore rs = null;
		RecordEnumeration re = null;
		try {
			//Read data
			rs = RecordStore.openRecordStore(RECORD_NAME, false);
			re = rs.enumerateRecords(null, null, false);
			// Only the first record is read, which matches the single record saveRecords writes.
			int id = re.nextRecordId();
			byte [] b = rs.getRecord(id);
			if (null != b) {
				DataInputStream dis = new
				DataInputStream(new ByteArrayInputStream(b));
				languageSlot[0]		= dis.readInt();
				volume[0]		= dis.readInt();
				dis.readFully( accountName );
				dis.readFully( savedPassword );
			   	rememberPassword[0] 		= dis.readInt();
				// A rememberPassword of 0 discards the loaded savedPassword.
				if( rememberPassword[0] == 0 ) {
					Util.clearBytes( savedPassword );
				} else {
					Util.copyBytes( savedPassword, password );
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
				re.destroy();
			} catch (Exception e) {
			}
		}
	}


	static {
		// Default tables that are built here but never kept
		int[] musicEnabled = { 1 };
		int[] defaultScores = { 100, 90, 80, 70, 60, 50, 40, 30, 20, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		SIGNATURE = new byte[] { 69, 77, 80, 84, 89 };  // "EMPTY"
		
		byte[][] counterInitials = new byte[][] { SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE, SIGNATURE };
	}
}

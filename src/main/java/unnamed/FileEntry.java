package unnamed;

/**
 * One named entry of a PersistentCache: its slot (type), record id, stamp and buffered bytes.
 */
final class FileEntry 
{
	String name;
	byte type;
	int recordId;
	int stamp;
	boolean invalidated;
	byte[] data;
}

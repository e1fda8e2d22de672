package unnamed;

/**
 * Describes one entry of a packed resource file.
 */
final class FileEntry 
{
	String name;
	byte type;
	int size;
	int index;
	boolean compressed;
	byte[] data;
}

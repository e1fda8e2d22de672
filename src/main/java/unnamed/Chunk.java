/*
 * Declares a tagged data block that parses itself from raw bytes.
 */
package unnamed;

import java.io.IOException;

public interface Chunk {

	String getTag();

	void read(byte[] data) throws IOException;
}

/*
 * Holds a deferred load's reserved id and its request time, used for expiry.
 */
package unnamed;

final class LoadRecord {
	int id;
	long timestamp;

	public LoadRecord(int id, long timestamp) {
		this.id = id;
		this.timestamp = timestamp;
	}
}

/*
 * Plain record of one queued request, its inputs and outcome.
 */
package unnamed;

final class Request {
	public byte type;
	public boolean done;
	public int id;
	public String url;
	public byte[] data;
	public Object result;
	public Object callback;
	public int callbackArg;
}

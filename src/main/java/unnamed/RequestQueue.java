/*
 * Runs a worker thread that processes requests queued from other threads. addRequest and
 * addCallback put new Request objects into incoming under that list's lock, and the worker's
 * moveIncoming moves them by id into workQueue, or into callbackIds for types 110 and 111.
 * requestsById maps each id to its request so callers can poll isComplete and collect output with
 * takeResult. On each pass the worker runs at most one main task and at most one work item, then
 * delivers every pending callback once the current scene is ready. The workQueue lock is shared
 * with reset, so clearing and processing never overlap.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class RequestQueue implements Runnable
{
	private IdGenerator idGenerator = new IdGenerator();
	private Vector incoming = new Vector();
	private Vector workQueue = new Vector();
	/**
	 * Holds a request from when it is moved (or, for type 110, from when it is added) until its
	 * result is taken, its callback runs or the worker removes it.
	 */
	private Hashtable requestsById = new Hashtable();
	private Vector callbackIds = new Vector();
	/**
	 * Maps a URL to the id of its type 110 callback, so getData can find that request's bytes by
	 * URL.
	 */
	private Hashtable idsByUrl = new Hashtable();
	/**
	 * Packets handed to GameMidlet.instance.onEvent on the worker thread, one per loop pass.
	 */
	public static Vector mainTasks = new Vector();
	
	/**
	 * Lets moveIncoming return without taking the incoming lock when nothing new was added.
	 */
	private boolean hasIncoming = false; 
	
	public RequestQueue()
	{
		// The worker starts as soon as the queue is built and loops while GameMidlet.running is
		// set.
		new Thread(this).start();
	}
	
	/**
	 * Pending callbacks are delivered before the tables are cleared, so registered listeners still
	 * get called; incoming is left alone, so requests added but not yet moved survive.
	 */
	public final void reset() 
	{
		synchronized (this.workQueue) 
		{
      	this.dispatchCallbacks();
			this.workQueue.removeAllElements();
			this.callbackIds.removeAllElements();
			this.idsByUrl.clear();
			this.requestsById.clear();
		}
	}
	
	
	/**
	 * Only type 110 requests are in idsByUrl, and dispatchCallbacks clears that map, so this
	 * returns null once the callbacks have run.
	 */
	public final byte[] getData(String url)
	{
		Integer idObj;
		if ((idObj = (Integer)this.idsByUrl.get(url)) != null)
		{
			Request request = (Request)this.requestsById.get(idObj);
			if (request != null)
				return request.data;
		}
		return null;
	}

	
	public final void addCallback(byte type, RequestListener listener, String url, byte[] data, int arg)
	{
		synchronized (this.incoming) 
		{
         Request request = new Request();
			
			request.id = this.idGenerator.next();
			request.type = type;
			request.done = false;
			request.url = url;
			request.data = data;
			request.callback = listener;
			request.callbackArg = arg;
			this.incoming.addElement(request);
			this.hasIncoming = true;
			// Type 110 is registered at once so getData can see it before the worker moves it.
			if (request.type == 110)
			{
				this.idsByUrl.put(request.url, new Integer(request.id));
				this.requestsById.put(new Integer(request.id), request);
			}
		}
	}


	/**
	 * Returns the id that callers pass to isComplete and takeResult.
	 */
	public final int addRequest(byte type, String url, byte[] data)
	{
		synchronized (this.incoming)
		{
			Request request = new Request();
			
			request.id = this.idGenerator.next();
			request.type = type;
			request.done = false;
			request.url = url;
			request.data = null;
			request.result = null;
			request.callback = null;
			// Only types 100 to 102 keep the supplied bytes; any other type drops them.
			switch (type) 
			{
				case 100:
				case 101:
				case 102: 
					request.data = data;
				default:
			}

			this.incoming.addElement(request);
			this.hasIncoming = true;
			return request.id;
		}
	}
	

	/**
	 * For an id of 0 or more, a request that is not in the table reads as false, as does one the
	 * worker has not yet moved or has removed when it finished.
	 */
	public final boolean isComplete(int id)
	{
		if (id >= 0) 
		{
			Request target;
			if ((target = (Request)this.requestsById.get(new Integer(id))) != null)
				return target.done;
			else
				return false;
		}
                
		// -2 asks whether all pending callbacks have been dispatched
		if (id == -2) 
		{
			if (this.callbackIds.size() > 0)
				return false;
			else 
			{
				return true;
			}
		}
		

		// Any other negative id reads as false.
		return false;
	}
	
	/**
	 * Requests not done yet: still incoming, queued for the worker, or waiting for their callback.
	 */
	public final int pendingCount()
	{
		return this.incoming.size() + this.workQueue.size() + this.callbackIds.size();
	}

	public final String getUrl(int id) {
		Request request;
		if ((request = (Request)this.requestsById.get(new Integer(id))) != null)
			return request.url;
		else
			return null;		
	}
	

	/**
	 * The entry is removed before the type is checked, so a second call returns null and any type
	 * other than 0, 1 or 2 yields null even though it is removed.
	 */
	public final Object takeResult(int id)
	{
		Request request;
		if ((request = (Request)this.requestsById.get(new Integer(id))) != null) 
		{
			this.requestsById.remove(new Integer(id));
			switch (request.type) 
			{
				case 0: 
					return request.data;
				case 1:
				case 2: 
					return request.result;
				default:
			}
		}
		return null;
	}
            
	/**
	 * Called from run with the workQueue lock held, so that lock is always taken before the
	 * incoming lock.
	 */
	private void moveIncoming() 
	{
		if (!this.hasIncoming)
		{
			return; 
		}
		synchronized (this.incoming)
		{
			for (int i = 0; i < this.incoming.size(); i++)
			{
				Request request = (Request)this.incoming.elementAt(i);
				switch (request.type) 
				{
					case 110:
					case 111:
						// Callback requests skip workQueue and are delivered by dispatchCallbacks
						// instead.
						this.callbackIds.addElement(new Integer(request.id));
						if (request.type == 110) 
							this.idsByUrl.put(request.url, new Integer(request.id));
						break;
					default:
						this.workQueue.addElement(new Integer(request.id));
				}
				this.requestsById.put(new Integer(request.id), request);
			}
			this.incoming.removeAllElements();
			this.hasIncoming = false;
		}
	}
	
	public final void run()
	{
		// While the cache is busy and fewer than 3 items wait, the loop sleeps 80 ms up to twice,
		// then resets this count and works on the third pass, so a busy cache delays work but
		// never stops it.
		int attempts = 0;
		
              while (GameMidlet.running) 
		{
			// back off while the cache is busy and little work is queued
			if ((GameCanvas.busy) && (this.workQueue.size() < 3)) 
			{
				if (attempts < 2) 
				{
					attempts++;
					try {
						Thread.sleep(80);
						continue;
					}
					catch (Exception e) {
						continue;
					}
				} 
                        else 
				{
					attempts = 0;
				}
			}
			try {
				Packet event;
				// The main task runs outside the workQueue lock.
				if (mainTasks.size() > 0) {
					
					 event = (Packet)mainTasks.elementAt(0);
					mainTasks.removeElementAt(0);
					GameMidlet.instance.onEvent(event);
				}
				
				synchronized (this.workQueue) 
				{
					Request request;
					this.moveIncoming();
					if (this.workQueue.size() > 0) 
					{
						// Peeked, not removed; removal happens after handling, even when handling
						// throws.
						Integer id = (Integer)this.workQueue.firstElement();
						request = (Request)this.requestsById.get(id);
						// Only one request is processed per loop pass, which keeps each lock hold
						// short. A request whose handling throws is dropped and marked done.
						try {
						switch (request.type) 
						{
							case 0: 
								request.data = GameCanvas.cache.get(request.url);
								request.done = true;
								break;
							case 1: 
								request.result = ResourceCache.load(request.url, false);
                                                                request.done = true;
								break;
							case 2: 
								request.result = ResourceCache.load(request.url, true);
                                                                request.done = true;
								break;
							case 3: 
								ScriptLayer scriptLayer;
								// The script receives a stored handle to the URL and the id
								// returned by LayerStack.load, called while the VM's lock is held.
								int etfId = LayerStack.load(request.url, (byte)0);
								if ((scriptLayer = GameMidlet.instance.currentScene().connection) != null) 
								{
									ScriptVm vm;
									synchronized (vm=scriptLayer.script) 
									{
										
                                                                           vm.invokeExport("LoadEtfEnd1", new int[] { 
                                                                              ScriptVm.storeObject(request.url), etfId });
									}
								}
								request.done = true;
								break;
							// Completes with no work; because the queue is first in, first out,
							// this means everything queued before it has been handled.
							case 4: 
								request.done = true;
									break;
							// The session is torn down and tileSets cleared before the stage is
							// rebuilt, so nothing draws stale tiles. A failed rebuild is marked
							// done too.
							case 6: 
								// rebuilds the stage of the current scene from its raw data
								try {
									Scene pf;
									if (((pf=GameMidlet.instance.currentScene()).world) != null) 
									{
										GameSession.reset();
										pf.world = null;
									}
									TileMap.tileSets = null;
									pf.loader = new Stage(pf.rawData);
									pf.tileFlags = pf.loader.flags;
									pf.rawData = null;
									// Requests added in the meantime are moved into the tables
									// before loadMap runs.
									this.moveIncoming();
									pf.loadMap();
									request.done = true;
								} catch (Exception e1) {
									request.done = true;
								}
								break;
							case 7: 
								GameMidlet.instance.currentScene().loadMap();
								request.done = true;
								break;
							case 100: 
								// Decodes the bytes into a TileSet and stores it in ResourceCache
								// under the URL.
								request.result = new TileSet(request.data);
								ResourceCache.putResource(request.url, (TileSet)request.result);
								this.requestsById.remove(id);
								request.done = true;
								break;
							case 101: 
								ResourceCache.putBundle(request.url, FrameSource.load(request.url, request.data));
								this.requestsById.remove(id);
								request.done = true;
								break;
							case 102: 
								PropertyValue pv = new PropertyValue();
								pv.load(request.url, request.data);
								ResourceCache.putStorage(request.url, pv);
								this.requestsById.remove(id);
								request.done = true;
								break;
							case 103: 
								GameCanvas.cache.invalidate(request.url);
								this.requestsById.remove(id);
								request.done = true;
								break;
						}
						} catch (Exception e) {
							request.done = true;
						}
						this.workQueue.removeElementAt(0);
					}
				}
				// Callbacks wait until the scene is ready; on passes that deliver them, the loop
				// does not sleep.
				if ((this.callbackIds.size() > 0) && (GameMidlet.instance.currentScene().ready))
				{
					// under the lock reset() takes, so the two never dispatch the same callbacks
					synchronized (this.workQueue)
					{
						this.dispatchCallbacks();
					}
				}
				else {
					if (this.workQueue.size() > 0) 
					{
						Thread.sleep(20L);
					}
					else
					{
						Thread.sleep(80L);
						
					}
				}
				
			} catch (Exception e) {}
			
		}
			
	}
	
	/**
	 * Caller must hold the workQueue lock. A listener that throws marks its request done and the
	 * loop goes on, and the cache is saved once after the whole batch.
	 */
	private void dispatchCallbacks()
	{
		int count = this.callbackIds.size();

		for (int i = 0; i < count; i++)
		{
			Integer id = (Integer)this.callbackIds.elementAt(i);
			Request request = (Request)this.requestsById.get(id);

			RequestListener listener;
			try {
                        switch (request.type)
                        {
                        case 110:
                           (listener = (RequestListener)request.callback).onData(request.url, request.data, request.callbackArg);
                           this.requestsById.remove(id);
                           request.done = true;
                           break;
                        case 111:
                           (listener = (RequestListener)request.callback).onFinished(request.callbackArg == 1);
                           this.requestsById.remove(id);
                           request.done = true;
                        }
			} catch (Exception e) {
				request.done = true;
			}
		}
                            
		GameCanvas.cache.save(true);
		this.callbackIds.removeAllElements();
		this.idsByUrl.clear();
	}
}

/*
 * Moves the owner Panel along a route of pixel waypoints, comparing the owner's getWidth and
 * getHeight values with each waypoint's x and y. start maps pixels to half-tile cells, asks
 * GameSession.findPath for a path and fills the route with the exact start, cell centres and the
 * exact end. advance must be called repeatedly: it drops reached waypoints and issues
 * scroller.moveTo only when the goal changes. When the route empties it stops, calls onArrived and
 * sends command 10120, unless finishing, in which case it replans toward a target entity.
 * followPath and clearRoute use the owner's own children list instead of the waypoints.
 */
package unnamed;

import java.util.Vector;

public final class PathWalker {
	private Panel owner;
	public boolean active;
	/**
	 * Set through start's moveComplete; an empty route then keeps chasing targetId instead of
	 * finishing.
	 */
	private boolean finishing;
	/**
	 * Zero turns off early arrival near the target.
	 */
	public int arrivalRadius;

	private int stepMode;
	/**
	 * -1 means no target; otherwise that entity's live position replaces the final waypoint in the
	 * radius test.
	 */
	private int targetId;
	/**
	 * Each element is {x, y}; the first is the next goal and the last is the destination.
	 */
	private Vector waypoints = new Vector();
	/**
	 * Prevents a repeated moveTo while the same waypoint is still the goal.
	 */
	private short[] lastTarget;
	public int[] resultBuffer;

	public PathWalker(Panel owner) {
		this.owner = owner;
	}

	public final void advance() {
		// pop reached waypoints; arrive early if within radius of target
		while (waypoints.size() > 0) {
			short[] last = (short[]) waypoints.lastElement();
			short[] targetPt = { last[0], last[1] };
			if (targetId != -1) {
				Panel t = EntityList.getById(targetId);
				if (t != null) {
					targetPt[0] = (short) t.getWidth();
					targetPt[1] = (short) t.getHeight();
				}
			}
			if (arrivalRadius > 0 && Geometry.distance(owner.getWidth(), owner.getHeight(), targetPt[0], targetPt[1]) <= arrivalRadius) {
				// close enough to the target: stop moving and drop the route
				owner.scroller.advance(true);
				waypoints.removeAllElements();
				break;
			}
			// The first waypoint is the start point, so an owner that has not moved drops it at
			// once and moves on.
			short[] next = (short[]) waypoints.firstElement();
			if (owner.getWidth() == next[0] && owner.getHeight() == next[1]) {
				waypoints.removeElementAt(0);
			} else {
				if (lastTarget == null || lastTarget[0] != next[0] || lastTarget[1] != next[1]) {
					owner.scroller.moveTo(next[0], next[1], stepMode);
					lastTarget = next;
				}
				break;
			}
		}
		if (waypoints.size() == 0) {
			if (!finishing) {
				// Copied before stop, because stop clears resultBuffer.
				int[] dest = resultBuffer;
				stop();
				owner.onArrived();
				if (dest != null)
					owner.sendCommand(10120, dest);
				return;
			}
			// finishing: check distance to target entity
			if (targetId != -1) {
				short[] ref;
				if (waypoints.size() > 0) {
					ref = (short[]) waypoints.lastElement();
				} else {
					ref = new short[] { (short) owner.getWidth(), (short) owner.getHeight() };
				}
				// If the target is gone, the walk stops; if it is within the radius, the walk
				// waits. Otherwise the route is replanned from here to the target's current
				// position with the same settings.
				Panel chaseTarget = EntityList.getById(targetId);
				if (chaseTarget == null || Geometry.distance(ref[0], ref[1], chaseTarget.getWidth(), chaseTarget.getHeight()) <= arrivalRadius) {
					if (chaseTarget == null)
						stop();
					return;
				}
				start(owner.getWidth(), owner.getHeight(), chaseTarget.getWidth(), chaseTarget.getHeight(),
						arrivalRadius, stepMode, targetId, resultBuffer, finishing);
			} else {
				stop();
			}
		}
	}

	public final boolean start(int fromX, int fromY, int toX, int toY, int arriveRadius,
			int actionType, int entityId, int[] resultBuf, boolean moveComplete) {
		// Refuses while the owner has properties or no session exists, and leaves any current
		// route untouched.
		if (owner.properties.size() > 0 || GameSession.instance == null)
			return false;
		stop();
		// For example, x 37 with half tile width 8 gives column 4.
		int startCol = fromX / GameSession.instance.map.halfTileWidth;
		int startRow = fromY / GameSession.instance.map.halfTileHeight;
		int endCol = toX / GameSession.instance.map.halfTileWidth;
		int endRow = toY / GameSession.instance.map.halfTileHeight;
		int solidity = 2;
		if (owner.isTopLayer())
			solidity = 4;
		// An unclipped owner gets no nodes, so the route is just its start and end points.
		short[][] nodes = owner.clipped ? GameSession.instance.findPath(startCol, startRow, endCol, endRow, (byte) solidity)
				: new short[0][];
		if (moveComplete) {
			active = true;
			finishing = true;
		}
		if (nodes != null) {
			active = true;
			arrivalRadius = arriveRadius;
			stepMode = actionType;
			targetId = entityId;
			lastTarget = null;
			resultBuffer = resultBuf;
			waypoints.addElement(new short[] { (short) fromX, (short) fromY });
			// The first and last nodes are replaced by the exact start and end coordinates; inner
			// nodes go to the centres of the half-tile collision cells findPath works on, e.g.
			// column 3 with half tile width 8 gives x 28.
			for (int i = 1; i < nodes.length - 1; i++) {
				waypoints.addElement(new short[] {
						(short) (nodes[i][0] * GameSession.instance.map.halfTileWidth + GameSession.instance.map.halfTileWidth / 2),
						(short) (nodes[i][1] * GameSession.instance.map.halfTileHeight + GameSession.instance.map.halfTileHeight / 2) });
			}
			waypoints.addElement(new short[] { (short) toX, (short) toY });
			return true;
		}
		return false;
	}

	public final void stop() {
		active = false;
		finishing = false;
		arrivalRadius = 0;
		targetId = -1;
		stepMode = owner.getSpeed();
		waypoints.removeAllElements();
		lastTarget = null;
		resultBuffer = null;
		// Stops the scroller, passing the negation of owner.idle.
		owner.scroller.advance(!owner.idle);
		owner.setScrollable(false);
	}

	/**
	 * Works on owner.children as {x, y} int arrays; reaching the first one removes it and runs
	 * advance.
	 */
	public final void followPath() {
		if (owner.children.size() > 0) {
			int[] next = (int[]) owner.children.firstElement();
			if (owner.getWidth() == next[0] && owner.getHeight() == next[1]) {
				owner.children.removeElementAt(0);
				advance();
				return;
			} else {
				if (owner.lastTarget == null || owner.lastTarget[0] != next[0] || owner.lastTarget[1] != next[1]) {
					owner.scroller.moveTo(next[0], next[1], owner.stepStart);
					owner.lastTarget = next;
				}
			}
		}
		if (owner.children.size() == 0)
			clearRoute();
	}

	public final void clearRoute() {
		owner.children.removeAllElements();
		owner.lastTarget = null;
		owner.scrolling = false;
		owner.stepStart = owner.getSpeed();
	}

	/**
	 * Because moveTo is only sent when the waypoint changes, the new mode takes effect from the
	 * next waypoint.
	 */
	public final void setStepMode(int step) {
		stepMode = step;
	}
}

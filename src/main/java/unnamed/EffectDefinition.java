/*
 * Parses a binary particle-effect definition from a byte array into a list of particle groups,
 * then builds players from one chosen group. The constructor reads a short header and a UTF label,
 * and registers the label with ResourceCache so that onEvent can later hand over the frame source
 * used for drawing. For each group it reads a frame window and its specs, and gives each spec a
 * path object chosen by the suffix of a stored name. createPlayer turns a group into fresh
 * particles and increments useCount, which EffectManager.stop decrements.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class EffectDefinition implements EventListener {

	protected String name;
	protected String label;
	
	protected FrameSource imageSource;
	
	private Vector emitters;
	private byte emitterCount = 0;

	public int useCount = 0;
	
	/**
	 * index picks a group in the order it was read from the data; enabled filters that group's
	 * specs by position, and null keeps every spec. Each call counts one more user of this
	 * definition.
	 */
	public ParticlePlayer createPlayer(int index, boolean[] enabled) {
		ParticleGroup emitter = ((ParticleGroup) emitters.elementAt(index));
		useCount++;
		return new ParticlePlayer(//
				this,//
				emitter.generateParticles(enabled),//
				emitter.startFrame,//
				emitter.endFrame//
		);
	}
	
	
	public EffectDefinition(String name, byte[] data) {
		this.emitters = new Vector();
		
		this.name = name;
		
		// Read errors are printed rather than thrown, so a definition built from truncated data
		// keeps only the groups completed before the failure.
		try {
			readDefinition(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readDefinition(DataInputStream in) throws IOException {
		// The three head bytes and the byte after them are consumed but never checked.
		byte[] head = new byte[3];
		in.readFully(head, 0, 3);
		in.readByte();
		
		this.label = in.readUTF();
		// Registration happens before the groups are parsed, so onEvent may set imageSource even
		// if parsing later fails.
		ResourceCache.register(this, label);
		this.emitterCount = in.readByte();

		ParticleGroup emitter = null;
		ParticleSpec spec = null;
		
		for (int i = 0; i < this.emitterCount; i++) {
			emitter = new ParticleGroup(this);
			emitter.startFrame = in.readShort();
			emitter.endFrame = in.readShort();
			
			byte spawnerCount = in.readByte();

			for (int j = 0; j < spawnerCount; j++) {
				spec = new ParticleSpec(emitter.owner);

				spec.startTick = in.readShort();
				spec.particleCount = in.readShort();
				spec.particleJitter = in.readShort();
				spec.stride = in.readShort();
				spec.repeatCount = in.readShort();
				spec.param1 = in.readShort();
				spec.param2 = in.readShort();
				spec.param1Jitter = in.readShort();
				spec.param2Jitter = in.readShort();
				spec.imageIndex = in.readShort();
				spec.param3 = in.readShort();
				spec.param3Jitter = in.readShort();

				// 再次读取，覆盖前面的粒子数量
				spec.particleCount = in.readShort();

				String pathName = in.readUTF();

				// Unknown path names give null, and setParameter below would then throw if any params
				// follow.
				spec.path = pathName.endsWith("FirePath") ? new FirePath()
						: pathName.endsWith("Helix2Path") ? new Helix2Path()
						: pathName.endsWith("HelixPath") ? new HelixPath()
						: pathName.endsWith("LinePath") ? new LinePath()
						: pathName.endsWith("ParabolaPath") ? new ParabolaPath()
						: pathName.endsWith("SinusoidPath") ? new SinusoidPath()
						: pathName.endsWith("StayPath") ? new StayPath() : null;

				// Each int parameter is passed to the path under its position k, so the order in
				// the data decides which path setting it fills.
				byte paramCount = in.readByte();
				for (int k = 0; k < paramCount; k++) {
					int value = in.readInt();
					spec.path.setParameter(k, value);
				}

				emitter.particleSpecs.addElement(spec);
			}

			this.emitters.addElement(emitter);
		}
	}

	/**
	 * The object is cast to FrameSource, so an event carrying any other type throws
	 * ClassCastException here.
	 */
	public final void onEvent(String key, Object obj) {
		imageSource = (FrameSource) obj;
	}
}

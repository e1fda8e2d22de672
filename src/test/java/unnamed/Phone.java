package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: MicroEmulator's J2SE device, headless, as org.microemu.app.Headless sets it up, with no MIDlet. */
public final class Phone {

    private static boolean started;

    public static synchronized void start() throws Exception {
        // One emulator per JVM: every test class calls start and only the first sets it up.
        if (started) {
            return;
        }
        started = true;
        // The emulator is a private field of Headless, reached by reflection.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ArrayList params = new ArrayList();
        params.add("--rms");
        // RMS in memory, so records never outlive the JVM.
        params.add("memory");
        ((Common) emulator.get(new Headless())).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** Puts an assembled module in the file store, as a download does. */
    public static void storeModule(String name, String listing) throws Exception {
        // Modules are stored assembled and LZW-compressed under name + ".etf".
        GameCanvas.fileStore.saveFile(name + ".etf", LzwCompressor.compress2(new stubs.Assembler().assemble(listing)), 1);
    }
}

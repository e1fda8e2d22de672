/*
 * Holds static settings, counters and shared tables that other classes read and write directly,
 * plus getters for identification strings. getChannelCode and getAppVersion read MIDlet attributes
 * through GameMidlet.instance, so that instance must be set before they are called. getPlatform
 * reads a system property. Each of these three falls back to a fixed string when its source
 * returns null. DownloadManager puts getMidpVersion first in every file request it sends.
 */
package unnamed;

import java.util.Hashtable;

public class GameConfig {
    public static int maxRetries = 7;
    public static int bufferSize = 80;

    public static int state;

    public static FormItem[] bufferPool = null;
    public static FormItem[] reservePool = null;

    public static Hashtable sessionProperties = new Hashtable();
    public static Hashtable persistentKeys = new Hashtable();
    public static boolean configured;
    public static int configValue;

    public static TileSet digitSheet = null;
    public static int digitFrame = 0;

    public static int errorCount = 0;
    public static int fontSize = 12;
    public static int lineSpacing = 2;
    public static int itemHeight = 20;

    public static int frameCounter = 0;
    public static boolean soundEnabled = false;

    public static int score = 0;
    public static int lives = 0;
    public static boolean verbose;
    public static int maxItems = 10;
    public static int level = 1;
    // tile groups of a map; entity speed factor in tenths; sideways slide probes; ticks before a queued effect starts
    public static int layerCount = 7, speedScale = 10, slideSteps = 3, slideStepInc = 1, effectDelay = 1;
    public static boolean compressedFrameTables = false;

    public static String getChannelCode(){
        // getAppProperty yields null when the attribute is in neither the descriptor nor the
        // manifest, and then the fixed default code is returned.
        String code = GameMidlet.instance.getAppProperty("ChannelCode");
        if (code == null) return "CCCCCPiP";
        return code;
    }
    public static String getMidpVersion(){
        return "Midp2";
    }
    public static String getDeviceModel(){
        return "HuaweiC5700";
    }
    public static String getPlatform(){
        // Some devices leave microedition.platform unset, and the fallback is the same string that
        // getDeviceModel returns.
        String p = System.getProperty("microedition.platform");
        if (p == null) p = "HuaweiC5700";
        return p;
    }
    public static String getAppVersion(){
        String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
        if (version == null) return "2.6";
        return version;
    }
}

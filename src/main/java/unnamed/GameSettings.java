/*
 * Holds tuning values as mutable statics with built-in defaults, which loadSettings overwrites
 * from a positional int array. PlayerController reads the distance, tolerance and delay values
 * from here.
 */
package unnamed;

public final class GameSettings extends GameConfig {
    public static int stopDistance = 140;
    public static int holdDistance = 160;
    public static int tolerance = 20;
    public static int recheckDelay = 2000;
    public static boolean autoEnabled = true;
    public static int pickRange = 80;
    public static int maxSelectable = 100;
    private static int[] extraValues = new int[4];
    public static int soundVolume, musicVolume, vibration, difficulty, language, fps;
    public static EntityForm[] settingsList, extraSettings;

    // copies values from a settings array; a short array leaves the rest unchanged
    public static void loadSettings(int[] src) {
        // Any exception, including one from a null array, stops copying at that point, and fields
        // already assigned keep their new values.
        try {
            soundVolume = src[0];
            musicVolume = src[1];
            vibration = src[2];
            difficulty = src[3];
            // Indices 4, 11, 14 and 15 are skipped.
            language = src[5];
            fps = src[6];
            stopDistance = src[7];
            holdDistance = src[8];
            tolerance = src[9];
            recheckDelay = src[10];
            // Only the value 1 turns auto mode on; any other value turns it off.
            autoEnabled = src[12] == 1;
            pickRange = src[13];
            extraValues[0] = src[16];
            extraValues[1] = src[17];
            extraValues[2] = src[18];
            extraValues[3] = src[19];
        } catch (Exception e) {
        }

    }
}

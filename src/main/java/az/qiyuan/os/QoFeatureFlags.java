package az.qiyuan.os;

import android.content.Context;

/**
 * Switches for which features exist on this head unit.
 */
public final class QoFeatureFlags {

    /** Gestures. */
    public static final String GESTURES = "gestures";

    /** Voice input. */
    public static final String VOICE = "voice";


    /** The CAE interface language. */
    public static final String CAEDC = "caedc";

    /** The keyboard. */
    public static final String KEYBOARD = "keyboard";

    public static final String RUSIFIKACIYA = "rusifikaciya";

    /** Whether the language settings are shown: on any recognized car model. */
    public static boolean showLanguages(Context c) {
        // A null model means an unrecognized car, and the language settings stay hidden.
        return QoCarModel.current(c) != null;
    }

    /**
     * These are compile-time constants, so code guarded by them is fixed when the app is built.
     */
    public static final boolean SHOW_VOICE = false;

    public static final boolean SHOW_RUSIFICATION = true;

    private QoFeatureFlags() { }
}

package az.qiyuan.os;

import android.content.Context;

/**
 * The Changan model the owner drives, saved as a per-car setting.
 */
public enum QoCarModel {
    Q07("Q07", "Changan Qiyuan Q07", R.drawable.car_q07),
    A06("A06", "Changan Qiyuan A06", R.drawable.car_a06);

    /**
     * The pref holds the model code, not the enum name.
     */
    public static final String PREF_KEY = "car_model";

    /** Stored value. */
    public final String code;
    /** Display name. */
    public final String title;
    /** Drawable resource of the car image. */
    public final int image;

    QoCarModel(String code, String title, int image) {
        this.code = code;
        this.title = title;
        this.image = image;
    }

    /** The saved model, or null before one has been chosen. */
    public static QoCarModel current(Context c) {
        String stored = QoPrefs.INSTANCE.getString(c, PREF_KEY);
        if (stored == null) return null;
        for (QoCarModel m : values()) {
            if (m.code.equals(stored)) return m;
        }
        return null;
    }

    public static void save(Context c, QoCarModel model) {
        // Throws NullPointerException when model is null.
        QoPrefs.INSTANCE.setString(c, PREF_KEY, model.code);
    }
}

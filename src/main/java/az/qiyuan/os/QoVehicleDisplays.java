/*
 * Lists the secondary displays and classifies them as HUD, cluster or projection targets, based on
 * the car model and exact pixel sizes. physicalDisplays is the shared source: it drops the main
 * display and any display whose name starts with the mirror prefix. For the Q07 model, at most a
 * single HUD target is produced. For other models, each remaining display becomes a cluster if it
 * is exactly 1920 by 532 and a projection otherwise. Each lookup rebuilds the list from the
 * DisplayManager and returns -1 when nothing matches.
 */
package az.qiyuan.os;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class QoVehicleDisplays {
    private static final int MAIN_DISPLAY_ID = 0;
    private static final int HUD_WIDTH = 800;
    private static final int HUD_HEIGHT = 480;
    private static final int A06_CLUSTER_WIDTH = 1920;
    private static final int A06_CLUSTER_HEIGHT = 532;
    /**
     * Used as the HUD id when no display has the HUD size, provided a display with this id exists.
     */
    private static final int Q07_HUD_FALLBACK_ID = 2;
    /**
     * Displays whose names start with this prefix are excluded from every lookup.
     */
    private static final String MIRROR_DISPLAY_PREFIX = "cluster-map";

    private QoVehicleDisplays() {
    }

    /**
     * Example: a non-Q07 car with displays of 1920 by 532 and 1280 by 720 yields one CLUSTER and
     * one PROJECTION target; the HUD role is only assigned on the Q07 path.
     */
    static List<Target> targets(Context context) {
        List<Display> source = physicalDisplays(context);
        if (QoCarModel.current(context) == QoCarModel.Q07) {
            int hudId = findHudId(source);
            if (hudId < 0) {
                return Collections.emptyList();
            }
            // Rescans the list to get the chosen display's size; when findHudId picked the
            // fallback id, the target carries that display's real size, which need not be the HUD
            // size.
            for (Display display : source) {
                if (display.getDisplayId() == hudId) {
                    Point size = realSize(display);
                    return Collections.singletonList(new Target(hudId, size.x, size.y, Role.HUD));
                }
            }
            return Collections.emptyList();
        }
        ArrayList<Target> output = new ArrayList<>(source.size());
        for (Display display : source) {
            Point size = realSize(display);
            Role role = isA06Cluster(size) ? Role.CLUSTER : Role.PROJECTION;
            output.add(new Target(display.getDisplayId(), size.x, size.y, role));
        }
        return Collections.unmodifiableList(output);
    }

    /**
     * Runs the HUD search whatever the car model is.
     */
    static int hudDisplayId(Context context) {
        return findHudId(physicalDisplays(context));
    }

    static int clusterDisplayId(Context context) {
        // A Q07 never has a cluster target, so this returns before scanning.
        if (QoCarModel.current(context) == QoCarModel.Q07) {
            return -1;
        }
        for (Target target : targets(context)) {
            if (target.isCluster()) {
                return target.id();
            }
        }
        return -1;
    }

    static int projectionDisplayId(Context context) {
        if (QoCarModel.current(context) == QoCarModel.Q07) {
            // On the Q07 the HUD also serves as the projection display.
            return hudDisplayId(context);
        }
        for (Target target : targets(context)) {
            if (target.role() == Role.PROJECTION) {
                return target.id();
            }
        }
        return -1;
    }

    /**
     * Prefers the first cluster, otherwise the first target in display order; for a Q07 this is
     * the HUD id or -1.
     */
    static int defaultTargetId(Context context) {
        List<Target> values = targets(context);
        for (Target value : values) {
            if (value.isCluster()) {
                return value.id();
            }
        }
        return values.isEmpty() ? -1 : values.get(0).id();
    }

    static Point size(Context context, int displayId) {
        for (Display display : physicalDisplays(context)) {
            if (display.getDisplayId() == displayId) {
                return realSize(display);
            }
        }
        // When the id is not one of the listed secondary displays, including the main display 0,
        // the cluster size of 1920 by 532 is returned instead of null.
        return new Point(A06_CLUSTER_WIDTH, A06_CLUSTER_HEIGHT);
    }

    private static int findHudId(List<Display> displays) {
        for (Display display : displays) {
            int id = display.getDisplayId();
            Point size = realSize(display);
            // Skips the display owned by QoSecondScreen even if it has HUD dimensions, and accepts
            // 800 by 480 in either orientation.
            if (id != QoSecondScreen.DISPLAY_ID && isHudSize(size)) {
                return id;
            }
        }
        for (Display display : displays) {
            if (display.getDisplayId() == Q07_HUD_FALLBACK_ID) {
                return Q07_HUD_FALLBACK_ID;
            }
        }
        return -1;
    }

    private static List<Display> physicalDisplays(Context context) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (manager == null) {
            return Collections.emptyList();
        }
        ArrayList<Display> output = new ArrayList<>();
        for (Display display : manager.getDisplays()) {
            if (display == null || display.getDisplayId() == MAIN_DISPLAY_ID) {
                continue;
            }
            String name = display.getName();
            // A display with a null name is kept; only names starting with the prefix are dropped.
            if (name == null || !name.startsWith(MIRROR_DISPLAY_PREFIX)) {
                output.add(display);
            }
        }
        return output;
    }

    private static Point realSize(Display display) {
        Point point = new Point();
        // getRealSize reports the full display size without subtracting system decorations, which
        // the exact size matches here depend on.
        display.getRealSize(point);
        return point;
    }

    private static boolean isHudSize(Point point) {
        return (point.x == HUD_WIDTH && point.y == HUD_HEIGHT)
                || (point.x == HUD_HEIGHT && point.y == HUD_WIDTH);
    }

    private static boolean isA06Cluster(Point point) {
        return point.x == A06_CLUSTER_WIDTH && point.y == A06_CLUSTER_HEIGHT;
    }

    enum Role {
        HUD,
        CLUSTER,
        PROJECTION
    }

    /**
     * Immutable description of one selectable display: its id, its real size at the time of the
     * query and its role.
     */
    static final class Target {
        private final int id;
        private final int width;
        private final int height;
        private final Role role;

        Target(int id, int width, int height, Role role) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.role = role;
        }

        int id() {
            return id;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        Role role() {
            return role;
        }

        boolean isCluster() {
            return role == Role.CLUSTER;
        }

        /**
         * Localized label by role; any role other than HUD and CLUSTER is shown as projection.
         */
        String label() {
            switch (role) {
                case HUD:
                    return QoLocalization.t("hud");
                case CLUSTER:
                    return QoLocalization.t("cluster");
                default:
                    return QoLocalization.t("projection");
            }
        }
    }
}

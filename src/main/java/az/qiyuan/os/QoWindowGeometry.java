/*
 * Computes pixel rectangles for windows: the screen, a navigation area inside it, a full-split
 * area, and sub-areas of the navigation area for each QoWindowLayout. screenBounds feeds every
 * other calculation. navigationArea starts from a width fraction and dp margins, tightens the
 * result to the system bar insets when they can be read, then applies user padding prefs, and
 * forLayout cuts that area by a percentage.
 */
package az.qiyuan.os;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Default bounds for our own windows, derived from the visible navigation area.
 */
final class QoWindowGeometry {
  /**
   * The fraction applies to screen width; the three dp values are converted with the display
   * density.
   */
  private static final float NAVI_LEFT_FRACTION = 0.259375f;
  private static final float NAVI_TOP_DP = 112f;
  private static final float NAVI_BOTTOM_DP = 160f;
  private static final float CONTENT_EDGE_DP = 33f;

  private QoWindowGeometry() {}

  static Rect screenBounds(Context context) {
    // getMaximumWindowMetrics exists only on newer platforms, so catching Throwable also covers
    // the missing-method error on older ones; an empty result falls back as well.
    try {
      Rect bounds = windowManager(context).getMaximumWindowMetrics().getBounds();
      if (bounds.width() > 0 && bounds.height() > 0) {
        return new Rect(bounds);
      }
    } catch (Throwable ignored) {
      // Fall through to the display metrics.
    }

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
  }

  static Rect navigationArea(Context context) {
    Rect screen = screenBounds(context);
    float density = context.getResources().getDisplayMetrics().density;
    int edge = dpToPx(CONTENT_EDGE_DP, density);
    // Example at 1920x720 with density 1.0: left round(1920*0.259375)=498, top 112, right
    // 1920-33=1887, bottom 720-160-33=527.
    Rect area = new Rect(
        screen.left + Math.round(screen.width() * NAVI_LEFT_FRACTION),
        screen.top + dpToPx(NAVI_TOP_DP, density),
        screen.right - edge,
        screen.bottom - dpToPx(NAVI_BOTTOM_DP, density) - edge);

    Insets inset = systemBars(context);
    // Insets can only shrink the area: max for left and top, min for right and bottom.
    if (inset != null) {
      area.left = Math.max(area.left, screen.left + inset.left);
      area.top = Math.max(area.top, screen.top + inset.top);
      area.right = Math.min(area.right, screen.right - inset.right);
      area.bottom = Math.min(area.bottom, screen.bottom - inset.bottom);
    }
    // User padding is applied after the inset clamp, in pixels; positive values move edges inward,
    // negative ones outward, even past the insets.
    area.left += QoPrefs.INSTANCE.getInt(context, "win_pad_l", 0);
    area.top += QoPrefs.INSTANCE.getInt(context, "win_pad_t", 0);
    area.right -= QoPrefs.INSTANCE.getInt(context, "win_pad_r", 0);
    area.bottom -= QoPrefs.INSTANCE.getInt(context, "win_pad_b", 0);
    return area;
  }

  /** Screen area used for full splits; the system bar insets take over when available. */
  static Rect fullSplitArea(Context context) {
    Rect screen = screenBounds(context);
    // Without insets, at height 720 this gives top round(48.00024)=48 and bottom
    // round(640.00008)=640. Readable insets replace these fractions entirely, unlike
    // navigationArea, which only clamps.
    int top = screen.top + Math.round(screen.height() * 0.066667f);
    int bottom = screen.top + Math.round(screen.height() * 0.888889f);
    Rect area = new Rect(screen.left, top, screen.right, bottom);
    Insets inset = systemBars(context);
    if (inset != null) {
      area.set(screen.left + inset.left, screen.top + inset.top,
          screen.right - inset.right, screen.bottom - inset.bottom);
    }
    return area;
  }

  static Rect forLayout(Context context, QoWindowLayout layout, int ratioPercent) {
    Rect area = navigationArea(context);
    // Example: ratioPercent 40 on an area 1000 wide starting at 100 gives splitX 100+400=500, so
    // LEFT spans 100..500 and RIGHT 500..1100; splitY uses the same ratio on the height.
    float ratio = ratioPercent / 100f;
    int splitX = area.left + Math.round(area.width() * ratio);
    int splitY = area.top + Math.round(area.height() * ratio);
    switch (layout) {
      case FULL:
        return new Rect(area);
      case LEFT:
        return new Rect(area.left, area.top, splitX, area.bottom);
      case RIGHT:
        return new Rect(splitX, area.top, area.right, area.bottom);
      case TOP:
        return new Rect(area.left, area.top, area.right, splitY);
      case BOTTOM:
        return new Rect(area.left, splitY, area.right, area.bottom);
      case CENTER: {
        // CENTER ignores the ratio and trims 14% of the width and 10% of the height from each
        // side, e.g. 140 px per side on a 1000-wide area.
        int insetX = Math.round(area.width() * 0.14f);
        int insetY = Math.round(area.height() * 0.1f);
        return new Rect(area.left + insetX, area.top + insetY, area.right - insetX, area.bottom - insetY);
      }
      default:
        // Reached only by a constant without a case; a null layout throws NullPointerException at
        // the switch instead.
        throw new IllegalArgumentException("Unsupported window layout: " + layout);
    }
  }

  private static int dpToPx(float dp, float density) {
    return Math.round(dp * density);
  }

  private static WindowManager windowManager(Context context) {
    return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  }

  /**
   * Returns null when the insets cannot be read, which both callers treat as having no insets.
   */
  private static Insets systemBars(Context context) {
    try {
      return windowManager(context).getMaximumWindowMetrics().getWindowInsets()
          .getInsets(WindowInsets.Type.systemBars());
    } catch (Throwable ignored) {
      return null;
    }
  }
}

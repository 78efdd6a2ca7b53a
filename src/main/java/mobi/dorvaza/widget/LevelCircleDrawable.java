/*
 * Draws a filled oval that grows from a centred square of minSize at level 0 to the full bounds at
 * level 10000. onBoundsChange precomputes the base square and how far each axis can extend, and
 * draw scales that extent by the current level. setLevelAnimated can instead record a start, a
 * delta and a target. After that, each draw advances the level by the elapsed time and requests
 * the next frame until the duration has passed.
 */
package mobi.dorvaza.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.AnimationUtils;

public class LevelCircleDrawable extends Drawable {

    private static final int MAX_LEVEL = 10000;

    private final int minSize;
    private final int duration;
    private final int intrinsicSize;
    private final Paint paint;
    private int left, top, right, bottom;
    private int radiusX, radiusY;

    private long startTime;
    private int targetLevel;
    private int startLevel;
    private int levelDelta;
    private boolean finished;

    private static final RectF oval = new RectF();

    public LevelCircleDrawable(int minSize, int intrinsicSize, int color, int duration) {
        this.minSize = minSize;
        this.intrinsicSize = intrinsicSize;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        this.duration = duration;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        final int cx = bounds.centerX();
        final int cy = bounds.centerY();

        // For example, bounds of 200x100 with minSize 40 give a 40x40 base square and extra radii
        // of 80 and 30.
        final int a = bounds.width() / 2;
        final int b = bounds.height() / 2;
        final int s = minSize / 2;

        left = cx - s;
        top = cy - s;
        right = cx + s;
        bottom = cy + s;
        radiusX = a - s;
        radiusY = b - s;
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        final boolean animated = updateAnimation();

        final int level = getLevel();

        // With the radii above, level 5000 gives extras of 40 and 15 and an oval of 120x70; at
        // 10000 the oval fills the bounds.
        final int xr = radiusX * level / MAX_LEVEL;
        final int yr = radiusY * level / MAX_LEVEL;

        oval.set(left - xr, top - yr, right + xr, bottom + yr);
        canvas.drawOval(oval, paint);

        // While the animation runs, updateAnimation reschedules frames (super.setLevel calls
        // onLevelChange). This adds one more draw after the final frame.
        if (animated) {
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicSize;
    }

    @Override
    public int getMinimumWidth() {
        return minSize;
    }

    @Override
    public int getMinimumHeight() {
        return minSize;
    }

    public final boolean setLevelAnimated(int level, boolean animate) {
        final boolean changed;
        if (animate && duration > 0) {
            final int currentLevel = getLevel();

            // Same level: there is nothing to animate, and setting finished stops any animation
            // still running.
            if (currentLevel == level) {
                finished = true;
                changed = false;
            } else {
                finished = false;
                startTime = AnimationUtils.currentAnimationTimeMillis();
                startLevel = currentLevel;
                levelDelta = level - startLevel;
                targetLevel = level;

                // onLevelChange only invalidates, so the visible level stays at its start value
                // and draw moves it from there. The result is true whenever an animation starts.
                changed = onLevelChange(startLevel);
            }
        } else {
            // Without animation, or with a duration of 0, the level jumps at once and any running
            // animation is stopped.
            finished = true;
            changed = super.setLevel(level);
        }
        return changed;
    }

    /**
     * Advances the level animation; returns true only on the frame where it reaches the target level.
     */
    protected boolean updateAnimation() {
        boolean done = false;
        if (!finished) {
            final int durationOffset = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
            if (durationOffset < duration) {
                // Progress is linear: a duration of 300 ms, start 0, delta 10000 and 150 ms
                // elapsed give level 5000.
                final int levelOffset = durationOffset * levelDelta / duration;
                // A frame that leaves the level as it was still asks for the next one.
                if (!super.setLevel(levelOffset + startLevel)) {
                    invalidateSelf();
                }
            } else {
                // Once the duration has passed, the exact target is set, so integer rounding never
                // leaves the level short.
                super.setLevel(targetLevel);
                done = true;
                finished = true;
            }
        }
        return done;
    }
}

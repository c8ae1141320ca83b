/*
 * Builds one filled Android Path per on-screen control, all drawn in the same 512-unit square so
 * they scale alike. Most shapes come from path strings handed to TouchIcons.svg; FIRE, ASHLEY and
 * OPTIONS are built point by point by the helpers below, and KNIFE is drawn upright and then
 * turned. Every glyph is a static final field made once, when the class is first initialised. The
 * helpers can run during that initialisation because BOX is a compile-time constant and is never
 * read before it is set.
 */
package com.zalvenia.re4;

import android.graphics.Matrix;
import android.graphics.Path;

/**
 * Filled glyphs, one per on-screen control, drawn on a 512-unit grid.
 */
final class TouchGlyphs {

    /**
     * Holds only static glyphs, so it is never instantiated.
     */
    private TouchGlyphs() {}

    // Size of the square the glyphs are drawn in.
    static final float BOX = 512f;

    /** Aim: concentric reticle with crosshairs. */
    static final Path AIM = TouchIcons.svg(
            "M 247 32 L 247 55.2 C 143.2 59.8 59.8 143.2 55.2 247 L 32 247 L 32 265 L 55.2 265 "
                    + "C 59.8 368.8 143.2 452.2 247 456.8 L 247 480 L 265 480 L 265 456.8 "
                    + "C 368.8 452.2 452.2 368.8 456.8 265 L 480 265 L 480 247 L 456.8 247 "
                    + "C 452.2 143.2 368.8 59.8 265 55.2 L 265 32 Z "
                    + "M 247 73.2 L 247 128 L 265 128 L 265 73.2 "
                    + "C 359 77.8 434.2 153 438.8 247 L 384 247 L 384 265 L 438.8 265 "
                    + "C 434.2 359 359 434.2 265 438.8 L 265 384 L 247 384 L 247 438.8 "
                    + "C 153 434.2 77.8 359 73.2 265 L 128 265 L 128 247 L 73.2 247 "
                    + "C 77.8 153 153 77.8 247 73.2 "
                    + "M 247 224 L 247 247 L 224 247 L 224 265 L 247 265 L 247 288 L 265 288 "
                    + "L 265 265 L 288 265 L 288 247 L 265 247 L 265 224 Z");

    /** Case: suitcase body, handle, two lock plates. */
    static final Path CASE = TouchIcons.svg(
            "M 82 172 L 430 172 Q 456 172 456 198 L 456 414 Q 456 440 430 440 "
                    + "L 82 440 Q 56 440 56 414 L 56 198 Q 56 172 82 172 Z "
                    + "M 56 266 L 456 266 L 456 248 L 56 248 Z "
                    + "M 146 230 L 190 230 L 190 284 L 146 284 Z "
                    + "M 322 230 L 366 230 L 366 284 L 322 284 Z "
                    + "M 194 172 L 194 120 Q 194 98 216 98 L 296 98 Q 318 98 318 120 L 318 172 Z "
                    + "M 222 172 L 290 172 L 290 126 L 222 126 Z");

    /** Map: folded map, three panels. */
    static final Path MAP = TouchIcons.svg(
            "M 36 124 L 180 72 L 180 392 L 36 444 Z "
                    + "M 196 72 L 316 124 L 316 444 L 196 392 Z "
                    + "M 332 124 L 476 72 L 476 392 L 332 444 Z");

    /** Menu: gear with rings in the middle. */
    static final Path MENU = TouchIcons.svg(
            "M 234.9 18.8 C 208.8 21.1 183.3 27.3 160 37.6 "
                    + "C 175.4 70.3 174.2 104.3 153.3 120 "
                    + "C 132.4 135.6 99.2 127.9 72.2 104.3 "
                    + "C 55.9 123.7 42.8 145.6 33.3 169.9 "
                    + "C 67.1 182.2 89.9 207.6 86.2 233.4 "
                    + "C 82.5 259.2 53.5 277.1 17.6 279.5 "
                    + "C 19.9 305.3 26.5 330.3 36.5 353.4 "
                    + "C 54.3 345.2 72.3 342.3 87.6 344.4 "
                    + "C 100.7 346.3 111.6 351.5 118.8 361.1 "
                    + "C 134.6 382.2 126.4 415.8 102 443.1 "
                    + "C 121.5 459.4 144.2 472.5 168.6 482.1 "
                    + "C 180.9 448.3 206.3 425.5 232.1 429.2 "
                    + "C 257.9 432.9 275.8 461.9 278.2 497.8 "
                    + "C 304.3 495.4 329.7 489.2 353.1 479 "
                    + "C 337.3 446 338.8 411.4 359.9 395.6 "
                    + "C 369.5 388.4 382.5 386.6 395.5 388.5 "
                    + "C 410.6 390.6 426.7 398.7 441.1 411.2 "
                    + "C 457.2 391.9 470.5 369.7 479.9 345.7 "
                    + "C 446.1 333.3 423.3 308 427 282.2 "
                    + "C 430.7 256.3 459.7 238.4 495.6 236 "
                    + "C 493.2 210.1 486.8 185.4 476.7 162.2 "
                    + "C 444.1 177.3 410 175.3 394.4 154.5 "
                    + "C 378.7 133.5 387.2 100.6 411.1 73.5 "
                    + "C 391.6 57.1 368.8 44 344.5 34.4 "
                    + "C 332.1 68.3 306.8 91.1 281 87.4 "
                    + "C 255.1 83.7 237.2 54.7 234.9 18.8 Z "
                    + "M 256.5 113.9 C 336.2 113.9 400.9 178.7 400.9 258.3 "
                    + "C 400.9 337.9 336.2 402.7 256.5 402.7 "
                    + "C 176.9 402.7 112.2 337.9 112.2 258.3 "
                    + "C 112.2 178.7 176.9 113.9 256.5 113.9 Z "
                    + "M 256.5 132.6 C 187 132.6 130.8 188.8 130.8 258.3 "
                    + "C 130.8 327.8 187 384 256.5 384 "
                    + "C 326.1 384 382.2 327.8 382.2 258.3 "
                    + "C 382.2 188.8 326.1 132.6 256.5 132.6 Z "
                    + "M 256.6 147.7 C 317.7 147.7 367.2 197.2 367.2 258.3 "
                    + "C 367.2 319.4 317.7 369 256.6 369 "
                    + "C 195.5 369 145.9 319.4 145.9 258.3 "
                    + "C 145.9 197.2 195.5 147.7 256.6 147.7 Z");

    /**
     * Knife: blade, cross-guard and rounded grip drawn upright along x = 256, then turned 45
     * degrees about the box centre.
     */
    static final Path KNIFE = rotated(TouchIcons.svg(
            "M 256 26 C 302 92 292 160 292 326 L 220 326 L 220 140 C 220 98 234 60 256 26 Z "
                    + "M 180 326 L 332 326 L 332 356 L 180 356 Z "
                    + "M 226 356 L 286 356 L 286 472 Q 286 486 272 486 L 240 486 Q 226 486 226 472 Z"),
            45);

    /**
     * Home: thin roof outline, chimney, and a house body whose outline steps in around a doorway
     * from x 128 to 224. A separate rectangle at x 288..384, y 320..400 sits inside the body.
     */
    static final Path HOME = TouchIcons.svg(
            "M 256 19.3 L 25.6 249.6 L 19.3 256 L 32 268.7 L 38.4 262.4 L 256 44.7 "
                    + "L 473.6 262.4 L 480 268.7 L 492.7 256 L 486.4 249.6 Z "
                    + "M 96 48 L 96 155.3 L 160 91.3 L 160 48 Z "
                    + "M 256 68.7 L 64 260.7 L 64 486 L 128 486 L 128 320 L 224 320 L 224 486 "
                    + "L 448 486 L 448 260.7 Z "
                    + "M 288 320 L 384 320 L 384 400 L 288 400 Z");

    // Eight-pointed star.
    static final Path FIRE = star(8, 230f, 92f);

    /**
     * Run: two right-pointing chevrons of the same shape, the second shifted 200 units to the
     * right.
     */
    static final Path RUN = TouchIcons.svg(
            "M 52 104 L 246 256 L 52 408 L 52 330 L 146 256 L 52 182 Z "
                    + "M 252 104 L 446 256 L 252 408 L 252 330 L 346 256 L 252 182 Z");

    /** Two figures side by side. */
    static final Path ASHLEY = pair();

    /** Three slider bars with knobs. */
    static final Path OPTIONS = sliders();

    // ============ helpers ============

    private static Path star(int spikes, float rOuter, float rInner) {
        // Places 2 * spikes vertices that alternate between the outer and inner radius, all around
        // the centre (256, 256).
        Path p = new Path();
        float cx = 256, cy = 256;
        for (int i = 0; i < spikes * 2; i++) {
            // Starts at -90 degrees, which is straight up because y grows downward, and steps 180
            // / spikes degrees. For 8 spikes that gives 16 vertices 22.5 degrees apart, and the
            // first point is (256, 26).
            double a = -Math.PI / 2d + i * Math.PI / spikes;
            // Even steps are the points of the star and odd steps are the notches between them.
            float r = (i % 2 == 0) ? rOuter : rInner;
            float x = cx + (float) (Math.cos(a) * r);
            float y = cy + (float) (Math.sin(a) * r);
            if (i == 0) p.moveTo(x, y);
            else p.lineTo(x, y);
        }
        p.close();
        return p;
    }

    /**
     * Left figure is larger and taller; the right one has a smaller head and lower shoulders, and
     * both bodies end at y 468.
     */
    private static Path pair() {
        Path p = new Path();
        person(p, 150f, 150f, 70f, 112f, 250f);
        person(p, 374f, 196f, 58f, 96f, 290f);
        return p;
    }

    /** A round head over a body whose top curves through (cx, shoulderY), down to y 468. */
    private static void person(Path p, float cx, float headY, float headR, float halfWidth, float shoulderY) {
        // The head is its own closed circle, added before the body contour begins. For the left
        // figure the head ends at 150 + 70 = 220, leaving a 30-unit gap above the shoulders at
        // 250.
        p.addCircle(cx, headY, headR, Path.Direction.CW);
        float left = cx - halfWidth;
        p.moveTo(left, 468f);
        // The side control points sit 80 units below the shoulder line, so the body stays upright
        // at the edges before curving in.
        float sideY = 80f + shoulderY;
        // A handle of 0.55 times the half-width makes each curve close to a quarter ellipse. For
        // the left figure, halfWidth 112 gives ctrl 61.6 and left 38.
        float ctrl = 0.55f * halfWidth;
        p.cubicTo(left, sideY, cx - ctrl, shoulderY, cx, shoulderY);
        float right = cx + halfWidth;
        // Mirrors the first curve back down to the right edge, so the body is symmetric about cx.
        p.cubicTo(cx + ctrl, shoulderY, right, sideY, right, 468f);
        p.close();
    }

    /** Three rounded bars, each with a circular knob. */
    private static Path sliders() {
        // All contours run clockwise and the Path keeps its default winding fill, so where a knob
        // overlaps its bar the shape stays solid.
        Path p = new Path();
        float[] ys = {128f, 256f, 384f};
        float[] kx = {330f, 178f, 372f}; // knob centre x
        float x0 = 56f, x1 = 456f;
        for (int i = 0; i < 3; i++) {
            float y = ys[i];
            // Each bar is 28 units tall with a corner radius of 14, which makes both ends fully
            // round.
            p.addRoundRect(x0, y - 14f, x1, y + 14f, 14f, 14f, Path.Direction.CW);
            // A knob radius of 46 is much larger than the bar's half-height of 14, so each knob
            // stands out clearly above and below its bar.
            p.addCircle(kx[i], ys[i], 46f, Path.Direction.CW);
        }
        return p;
    }

    /**
     * Changes the given Path in place and returns that same object; the pivot is the centre of the
     * box, (256, 256).
     */
    private static Path rotated(Path p, float deg) {
        Matrix m = new Matrix();
        m.setRotate(deg, BOX / 2, BOX / 2);
        p.transform(m);
        return p;
    }
}

package com.zalvenia.re4;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * Touch controls drawn in code. Every control is drawn into an 80-unit card
 * centred on the control and scaled to its size: action buttons, letter
 * discs, system buttons, thumbsticks and direction pads, coloured from one of
 * a few palettes.
 */
final class TouchIcons
{
    // ---------------------------------------------------------------- themes

    /** Colour themes drawn in code, indices into {@link #THEMES}. */
    static final int COLOR_GOLD = 0;
    static final int COLOR_RED = 1;
    static final int COLOR_BLUE = 2;
    static final int COLOR_WHITE = 3;

    /** One theme: ring and caption colours (0xRRGGBB) plus the gradients
     *  built from its face, glyph and glow colours in the 80-unit card. */
    private static final class Palette
    {
        final int ring, ringHi, ringLo;     // ring colours
        final int baseEdge, mid;            // face edge, glyph middle stop
        final int label;                    // caption text
        final Shader base;                  // face, bright centre → edge
        final Shader hot;                   // glow zone for held/pressed faces
        final Shader glyph;                 // 512-unit glyph, vertical ramp
        final Shader glyphHeld;             // 512-unit glyph, pressed variant
        final Shader letter;                // big face letter
        final Shader letterSmall;           // stroked house glyph
        final Shader knob;                  // stick knob face
        final Shader knobGlow;              // thumbstick halo (normal radius)
        final Shader knobGlowHeld;          // thumbstick halo (held radius)

        Palette(int ring, int ringHi, int ringLo, int baseHi, int baseEdge,
                int glyphTop, int glyphMid, int glyphLow, int glow, int label)
        {
            this.ring = ring;
            this.ringHi = ringHi;
            this.ringLo = ringLo;
            this.baseEdge = baseEdge;
            this.mid = glyphMid;
            this.label = label;
            // Gradient coordinates are in card units, so these shaders only land right after
            // enter() has mapped the canvas onto the 80-unit card.
            base = new RadialGradient(40, 31, 52, rgb(baseHi), rgb(baseEdge),
                                      Shader.TileMode.CLAMP);
            // The outer stop 0 is transparent black, so the glow fades out by radius 27.
            hot = new RadialGradient(40, 32, 27, argb(0.45f, glow), 0,
                                     Shader.TileMode.CLAMP);
            int[] c = {rgb(glyphTop), rgb(glyphMid), rgb(glyphLow)};
            float[] s = {0f, 0.55f, 1f};
            glyph = new LinearGradient(0, 0, 0, 512, c, s,
                                       Shader.TileMode.CLAMP);
            glyphHeld = new LinearGradient(0, 0, 0, 512,
                new int[]{rgb(0xFFFFFF), rgb(0xFFFFFF), rgb(glyphMid)},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
            letter = new LinearGradient(0, 21, 0, 52, c, s,
                                        Shader.TileMode.CLAMP);
            // In the house's 24-unit box, where classicSystem strokes it: card units 27 to 53
            // less the 20.24 offset, over the 1.6466665 scale.
            letterSmall = new LinearGradient(0, 4.105263f, 0, 19.894737f, c, s,
                                             Shader.TileMode.CLAMP);
            // Authored around (0, 0), so it only lines up on a canvas translated to the knob
            // centre. Its numbers are multiples of KNOB_RADIUS: the offset is (-0.1, -0.2) × 13.68
            // and the radius is 1.4 × 13.68 = 19.152.
            knob = new RadialGradient(-1.368f, -2.736f, 19.152f,
                                      rgb(glyphTop), rgb(glyphMid),
                                      Shader.TileMode.CLAMP);
            // Halo radii are 2.2 × KNOB_RADIUS = 30.096 and, held, 2.4 × 13.68 = 32.832.
            knobGlow = new RadialGradient(0, 0, 30.096f, argb(0.40f, glow), 0,
                                          Shader.TileMode.CLAMP);
            knobGlowHeld = new RadialGradient(0, 0, 32.832f, argb(0.70f, glow),
                                              0, Shader.TileMode.CLAMP);
        }
    }

    //            ring      hi        lo        baseHi    baseEdge  glyphTop
    private static final Palette BLUE = new Palette(
        0x2F7FE0, 0x8CC4FF, 0x0D2C5C, 0x0F1D33, 0x05090F, 0xE6F3FF,
    //  glyphMid  glyphLow  glow      label
        0x4EA4FF, 0x10408A, 0x3C96FF, 0xDCECFF);

    private static final Palette GREEN = new Palette(
        0x2FAE5F, 0x8BE3A8, 0x0D4224, 0x10291A, 0x050C08, 0xE3FBE9,
        0x48D17C, 0x0F6A33, 0x3CD278, 0xD8F7E3);

    private static final Palette RED = new Palette(
        0xD8343E, 0xFF8A7A, 0x5E1016, 0x2A1013, 0x0C0607, 0xFFE1D8,
        0xFF5A4A, 0x8E1620, 0xFF4632, 0xFFE3DC);

    private static final Palette AMBER = new Palette(
        0xE0A92A, 0xFFE08A, 0x5A420C, 0x2A2210, 0x0D0A04, 0xFFF6D6,
        0xF2BE3C, 0x7A5510, 0xFFBE3C, 0xFFF2CC);

    private static final Palette WHITE = new Palette(
        0xD9DEE6, 0xFFFFFF, 0x4A4F58, 0x24272C, 0x0A0B0D, 0xFFFFFF,
        0xE3E7EE, 0x8A93A3, 0xFFFFFF, 0xFFFFFF);

    /**
     * Order must match the COLOR_* indices: 0 picks AMBER (gold), 1 RED, 2 BLUE, 3 WHITE.
     * Reordering the array changes what setColor shows for each index.
     */
    private static final Palette[] THEMES =
        {AMBER, RED, BLUE, WHITE};

    // ------------------------------------------------------- layout / shapes

    private static final float DIAMETER = 76f;
    private static final float RADIUS = DIAMETER / 2f;
    private static final float KNOB_RADIUS = 13.68f;  // drawn stick knob

    /** Width-to-height ratio of the pill-shaped buttons. */
    static final float PILL_RATIO = 1.62f;

    private static final float WELL_RADIUS = 38f;

    // Direction-pad shapes, authored in the 80-unit card.
    private static final Path CROSS = svg("M 33 6 H 47 A 4 4 0 0 1 51 10 V 29 H 70 A 4 4 0 0 1 74 33 V 47 A 4 4 0 0 1 70 51 H 51 V 70 A 4 4 0 0 1 47 74 H 33 A 4 4 0 0 1 29 70 V 51 H 10 A 4 4 0 0 1 6 47 V 33 A 4 4 0 0 1 10 29 H 29 V 10 A 4 4 0 0 1 33 6 Z");

    // Single arms of the cross, lit while their direction is held.
    private static final Path ARM_UP = svg("M 33 7 H 47 A 3 3 0 0 1 50 10 V 30 H 30 V 10 A 3 3 0 0 1 33 7 Z");
    private static final Path ARM_DOWN = svg("M 30 50 H 50 V 70 A 3 3 0 0 1 47 73 H 33 A 3 3 0 0 1 30 70 Z");
    private static final Path ARM_LEFT = svg("M 10 30 H 30 V 50 H 10 A 3 3 0 0 1 7 47 V 33 A 3 3 0 0 1 10 30 Z");
    private static final Path ARM_RIGHT = svg("M 50 30 H 70 A 3 3 0 0 1 73 33 V 47 A 3 3 0 0 1 70 50 H 50 Z");

    // Stroked arrowheads near the tip of each arm.
    private static final Path CHEV_UP = svg("M 35.5 19 L 40 13.5 L 44.5 19");
    private static final Path CHEV_DOWN = svg("M 35.5 61 L 40 66.5 L 44.5 61");
    private static final Path CHEV_LEFT = svg("M 19 35.5 L 13.5 40 L 19 44.5");
    private static final Path CHEV_RIGHT = svg("M 61 35.5 L 66.5 40 L 61 44.5");

    // Roof gable + walls in a 24-unit box, drawn as strokes.
    private static final Path HOUSE = svg("M 5 11.5 L 12 5 L 19 11.5 M 7.5 10 V 18.5 H 16.5 V 10");

    // ----------------------------------------------------------------- state

    /** Active theme, swapped wholesale by {@link #setColor}; also used by
     *  keys without an accent hue of their own. */
    private Palette theme = BLUE;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tri = new Path();   // scratch: chevron arrowheads
    private final RectF cell = new RectF();
    private final RectF rect = new RectF();  // scratch: split-ring arc
    private float opacity = 0.6f;

    private final Shader gloss;       // face sheen on the pill buttons
    private final Shader wellShade;   // radial shadow for the stick well

    TouchIcons()
    {
        fill.setStyle(Paint.Style.FILL);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        text.setTextAlign(Paint.Align.CENTER);
        // Condensed bold for the arcade-label feel.
        text.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));

        // The sheen fades from 15% white at y 2 to clear at y 40, and is clamped clear below, so
        // only the top half shines.
        gloss = new LinearGradient(40, 2, 40, 40,
            argb(0.15f, 0xFFFFFF), 0, Shader.TileMode.CLAMP);
        wellShade = new RadialGradient(40, 40, WELL_RADIUS,
            argb(0.05f, 0x000000), argb(0.32f, 0x000000), Shader.TileMode.CLAMP);
    }

    void setColor(int colorIndex)
    {
        // An out-of-range index falls back to BLUE, not to index 0.
        theme = colorIndex >= 0 && colorIndex < THEMES.length
            ? THEMES[colorIndex]
            : BLUE;
    }

    /** Palette for the direction-pad chrome: always the active theme. */
    private Palette chrome()
    {
        return theme;
    }

    /** Palette for {@code key}: fixed accent hues for four key bits, the
     *  active theme for every other key. */
    private Palette paletteOf(int key)
    {
        // Only these exact single-bit values get a fixed hue. A key with more than one bit set,
        // such as 48, takes the active theme.
        switch (key)
        {
            case TouchControlsView.A:
                return RED;
            case TouchControlsView.B:
                return GREEN;
            case TouchControlsView.X:
                return BLUE;
            case TouchControlsView.Y:
                return AMBER;
            default:
                return theme;
        }
    }

    void setOpacity(float opacity)
    {
        this.opacity = Math.max(0f, Math.min(1f, opacity));
    }

    private static int rgb(int rgb)
    {
        return 0xFF000000 | rgb;
    }

    private static int argb(float alpha, int rgb)
    {
        // Expects alpha in 0..1. For example, 0.45 gives 115 in the top byte. Above 1 the rounded
        // value no longer fits in eight bits.
        return (Math.round(alpha * 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Flat color at {@code alpha} × the user opacity (floored up when pressed
     * so the action always reads). Clears any shader on the paint.
     */
    private void tint(Paint paint, int rgb, float alpha, boolean pressed)
    {
        paint.setShader(null);
        paint.setColor(rgb(rgb));
        // The product is clamped. A pressed hot glow asks for 1.5 × 0.95 = 1.425 and is drawn at
        // full alpha.
        paint.setAlpha(Math.round(255 * cap(alpha * level(pressed))));
    }

    /** Shader drawn white at {@code alpha} × opacity. */
    private void shade(Paint paint, Shader shader, float alpha, boolean pressed)
    {
        // Opaque white, so only the paint alpha scales the shader's own colours.
        paint.setColor(0xFFFFFFFF);
        paint.setShader(shader);
        paint.setAlpha(Math.round(255 * cap(alpha * level(pressed))));
    }

    private float level(boolean pressed)
    {
        // At the default opacity of 0.6, a pressed control draws at 0.95; an opacity above 0.95 is
        // kept as is.
        return pressed ? Math.max(opacity, 0.95f) : opacity;
    }

    private static float cap(float v)
    {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Enter an 80×80 card centred at ({@code cx}, {@code cy}) and scaled by
     * {@code size}. A pressed control shrinks 6% inside that scale for
     * tactile feedback. Callers restore the canvas when done.
     */
    private static void enter(Canvas canvas, float cx, float cy, float size,
                              boolean pressed)
    {
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(size, size);
        if (pressed)
            canvas.scale(0.94f, 0.94f);
        // The shift back by 40 comes last so the card centre (40, 40) lands on (cx, cy). The press
        // shrink therefore scales about the centre.
        canvas.translate(-40, -40);
    }

    // --------------------------------------------------------- face building

    /**
     * Dark disc with a white ring; brighter and ringed solid white when
     * pressed, faintly lit while held.
     */
    private void disc(Canvas canvas, Palette palette, boolean pressed, boolean held)
    {
        tint(fill, 0x050810, pressed ? 0.35f : 0.22f, pressed);
        canvas.drawCircle(40, 40, RADIUS, fill);
        if (pressed)
        {
            tint(fill, 0xFFFFFF, 0.28f, true);
            canvas.drawCircle(40, 40, 37f, fill);
        }
        else if (held)
        {
            tint(fill, 0xFFFFFF, 0.1f, false);
            canvas.drawCircle(40, 40, 37f, fill);
        }
        tint(line, 0xFFFFFF, pressed ? 1f : 0.85f, pressed);
        line.setStrokeWidth(pressed ? 2.8f : 2f);
        canvas.drawCircle(40, 40, 36.8f, line);
    }

    /** Caption below the letter, shrunk to fit a 56-unit width. */
    private void caption(Canvas canvas, Palette palette, String caption,
                         float size, float spacing, boolean pressed)
    {
        text.setTextSize(size);
        text.setLetterSpacing(spacing);
        float measured = text.measureText(caption);
        // Math.max keeps an empty or zero-width caption from dividing by zero. A caption measuring
        // 70 gives a shrink of 0.803, taking size 8.36 down to about 6.72.
        float shrink = 56.24f / Math.max(1, measured);
        if (shrink < 1f)
            text.setTextSize(size * shrink);
        tint(text, palette.label, 1f, pressed);
        text.setShadowLayer(
            1.6f, 0, 0.8f, argb(level(pressed) * 0.9f, 0x000000));
        canvas.drawText(caption, 40, 66.6f - text.descent() * 0.4f, text);
        text.clearShadowLayer();
        // The text paint is shared with the letters and tags, so the spacing set above must not
        // linger.
        text.setLetterSpacing(0);
    }

    // ----------------------------------------------------------- main button

    /**
     * Action button: a dark plate with a white ring and an optional path
     * glyph (512-unit artboard). A {@code tag} opens the ring at the top
     * around a small rounded block carrying the tag text.
     */
    void button(Canvas canvas, int key, Path glyph, String caption,
                String tag, float cx, float cy, float size,
                boolean pressed, boolean held, boolean filledGlyph)
    {
        // size is the drawn radius in pixels. RADIUS maps to it, so size 50 gives a scale of 50 /
        // 38 ≈ 1.32.
        enter(canvas, cx, cy, size / RADIUS, pressed);

        // Multi-character tags get a wider block and smaller lettering.
        boolean split = tag != null && tag.length() > 1;
        float word = split ? 10.5f : 8f;
        float gap = word * 1.15f;  // half-width of the ring opening
        tint(fill, 0x050810, pressed ? 0.35f : 0.22f, pressed);
        canvas.drawCircle(40, 40, 30.5f, fill);
        if (tag != null)
        {
            cell.set(40 - word, 1.5f, 40 + word, 17.5f);
            canvas.drawRoundRect(cell, 8, 8, fill);
        }
        if (pressed)
        {
            tint(fill, 0xFFFFFF, 0.28f, true);
            canvas.drawCircle(40, 40, 29.5f, fill);
            if (tag != null)
            {
                tint(fill, 0xFFFFFF, 1f, true);
                // The pressed block is solid white, which is why the tag text below switches to a
                // dark colour.
                canvas.drawRoundRect(cell, 8, 8, fill);
            }
        }
        else if (held)
        {
            tint(fill, 0xFFFFFF, 0.1f, false);
            canvas.drawCircle(40, 40, 29.5f, fill);
        }
        tint(line, 0xFFFFFF, pressed ? 1f : 0.85f, pressed);
        line.setStrokeWidth(pressed ? 2.8f : 2f);
        if (tag != null)
        {
            rect.set(10.5f, 10.5f, 69.5f, 69.5f);
            // Half-angle of the ring opening, clamped at 1 so asin never returns NaN. A one-letter
            // tag has gap 9.2 and opens about 17.6° each side; a longer tag has gap 12.075 and
            // opens about 23.3°.
            float sweep = (float) Math.toDegrees(Math.asin(
                Math.min(gap / 30.5f, 1f)));
            // The arc starts just right of the top (-90° + sweep) and runs clockwise around to
            // just left of it.
            canvas.drawArc(rect, -90f + sweep, 360f - 2f * sweep,
                           false, line);
        }
        else
        {
            canvas.drawCircle(40, 40, 29.5f, line);
        }
        if (tag != null)
        {
            cell.set(40 - word, 1.5f, 40 + word, 17.5f);
            tint(line, pressed ? 0xFFFFFF : 0xE6EDF5,
                 pressed ? 1f : 0.85f, pressed);
            line.setStrokeWidth(pressed ? 2.2f : 1.6f);
            canvas.drawRoundRect(cell, 8, 8, line);
            // Pressed, the block turns white with dark lettering.
            text.setTextSize(split ? 9.5f : 11.5f);
            text.setTypeface(Typeface.create(
                "sans-serif-condensed", Typeface.BOLD));
            if (pressed)
                tint(text, 0x080B12, 1f, true);
            else
                tint(text, 0xFFFFFF, 1f, false);
            // The block spans 1.5 to 17.5, so 9.5 is its centre. Subtracting half of ascent plus
            // descent centres the lettering on it, then it is nudged down 0.5.
            canvas.drawText(tag, 40,
                9.5f - (text.descent() + text.ascent()) / 2f + 0.5f,
                text);
        }

        if (glyph != null)
        {
            canvas.save();
            // 512 × 0.06828125 = 34.96 units wide. 40 − 17.48 = 22.52 centres the glyph
            // horizontally, and its vertical centre falls at 41.22.
            canvas.translate(22.52f, 23.740002f);
            canvas.scale(0.06828125f, 0.06828125f);
            tint(fill, pressed ? 0xFFFFFF : 0xF2F5F8,
                 pressed ? 1f : 0.9f, pressed);
            canvas.drawPath(glyph, fill);
            canvas.restore();
        }

        canvas.restore();
    }

    // ----------------------------------------------------------- classic pad

    /**
     * Classic disc with an engraved letter, an optional caption below it and
     * an optional {@code bead} dot on the ring (0 none, 1 right, 2 bottom,
     * 3 top, 4 left).
     */
    void classic(Canvas canvas, int key, String letter, String caption,
                 float cx, float cy, float size, boolean pressed,
                 boolean held, int bead)
    {
        Palette palette = paletteOf(key);
        enter(canvas, cx, cy, size / RADIUS, pressed);
        disc(canvas, palette, pressed, held);

        // Faint inner ring around the letter.
        tint(line, palette.ringHi, 0.28f, pressed);
        line.setStrokeWidth(0.8f);
        canvas.drawCircle(40, 40, 26.6f, line);

        // With a caption, the letter moves up from 40 to 37 and shrinks from 38 to 34.96 to leave
        // room below.
        letter(canvas, palette, letter, caption != null ? 37f : 40f,
               caption != null ? 34.96f : 38f, pressed);

        if (caption != null)
            caption(canvas, palette, caption, 8.36f, 0.12f, pressed);
        if (bead != 0)
        {
            float bx = 40, by = 40;
            // Beads sit 28.88 units left or right of centre, 28.88 above it, or 31.54 below it. A
            // bead value outside 1 to 4, other than 0, draws the dot at the centre.
            if (bead == 1) bx = 68.88f;
            else if (bead == 4) bx = 11.12f;
            if (bead == 2) by = 71.53999f;
            else if (bead == 3) by = 11.12f;
            tint(fill, palette.ringHi, 1f, pressed);
            canvas.drawCircle(bx, by, 2.66f, fill);
        }
        canvas.restore();
    }

    /**
     * Pill-shaped classic button: a gradient face {@code width} wide and
     * {@code height} tall with a glow when held or pressed, a gloss sheen and
     * three stacked rim strokes around the engraved letter.
     */
    void classicPill(Canvas canvas, int key, String letter, String caption,
                     float cx, float cy, float width, float height,
                     boolean pressed, boolean held)
    {
        Palette palette = paletteOf(key);
        enter(canvas, cx, cy, height / RADIUS, pressed);

        // Half-width of the pill in card units.
        float span = RADIUS * width / height;
        float plateHeight = RADIUS * 2;
        cell.set(40 - span, 2, 40 + span, plateHeight + 2);
        shade(fill, palette.base, 1f, pressed);
        // A corner radius of half the plate height gives fully round ends.
        canvas.drawRoundRect(cell, plateHeight / 2f, plateHeight / 2f, fill);

        if (held || pressed)
        {
            // The pressed glow alpha of 1.5 is capped to 1 in shade(), as is any value over 1.
            shade(fill, palette.hot, pressed ? 1.5f : 1f, pressed);
            canvas.drawRoundRect(cell, plateHeight / 2f, plateHeight / 2f, fill);
        }
        shade(fill, gloss, 1f, pressed);
        canvas.drawRoundRect(cell, plateHeight / 2f, plateHeight / 2f, fill);

        // Rim: bright outer band (white when pressed), dark middle band and a
        // faint inner line.
        tint(line, pressed ? 0xFFFFFF : palette.ring, 1f, pressed);
        line.setStrokeWidth(2.3f);
        // The insets accumulate on the same rect (1.15, then 3.15, then 11.15), so the three
        // strokes must stay in this order.
        cell.inset(1.15f, 1.15f);
        canvas.drawRoundRect(cell, plateHeight / 2f, plateHeight / 2f, line);
        tint(line, palette.ringLo, 1f, pressed);
        line.setStrokeWidth(1.7f);
        cell.inset(2, 2);
        canvas.drawRoundRect(cell, plateHeight / 2f, plateHeight / 2f, line);
        tint(line, palette.ringHi, 0.28f, pressed);
        line.setStrokeWidth(0.8f);
        cell.inset(8, 8);
        canvas.drawRoundRect(cell, plateHeight / 2f, plateHeight / 2f, line);

        letter(canvas, palette, letter,
               caption != null ? 37f : 40f,
               31.919998f, pressed);

        if (caption != null)
            caption(canvas, palette, caption, 8.36f, 0.12f, pressed);
        canvas.restore();
    }

    /**
     * System button on a classic disc: a stroked house for key 16384, else
     * the 512-unit {@code glyph} filled with the theme gradient, else the
     * engraved {@code letter}.
     */
    void classicSystem(Canvas canvas, int key, String letter, Path glyph,
                       float cx, float cy, float size, boolean pressed)
    {
        Palette palette = paletteOf(key);
        enter(canvas, cx, cy, size / RADIUS, pressed);
        disc(canvas, palette, pressed, false);

        if (key == 16384)
        {
            canvas.save();
            // The 24-unit box × 1.6466665 = 39.52 units. 40 − 19.76 = 20.24 centres it on the
            // card.
            canvas.translate(20.240002f, 20.240002f);
            canvas.scale(1.6466665f, 1.6466665f);
            line.setShader(null);
            line.setColor(0xFFFFFFFF);
            line.setShader(palette.letterSmall);
            // The alpha is not capped here, so it stays at or below 1 only because level() never
            // exceeds 1.
            line.setAlpha(Math.round(255 * level(pressed)));
            line.setStrokeWidth(2.2f);
            canvas.drawPath(HOUSE, line);
            // The line paint is shared, so the gradient must not carry into later strokes.
            line.setShader(null);
            canvas.restore();
        }
        else if (glyph != null)
        {
            canvas.save();
            canvas.translate(20.240002f, 20.240002f);
            // 512 × 0.07718749 = 39.52 units, the same centred box as the house.
            canvas.scale(0.07718749f, 0.07718749f);
            shade(fill, pressed ? palette.glyphHeld : palette.glyph,
                  1f, pressed);
            canvas.drawPath(glyph, fill);
            canvas.restore();
        }
        else
        {
            letter(canvas, palette, letter, 40f, 42.56f, pressed);
        }
        canvas.restore();
    }

    /**
     * Engraved letter centred vertically on {@code centre}: a dark drop
     * shadow, then the letter in the palette's gradient, or white when
     * pressed.
     */
    private void letter(Canvas canvas, Palette palette, String label,
                        float centre, float maxPx, boolean pressed)
    {
        text.setTextSize(maxPx);
        // This baseline puts the middle of the font's ascent-descent box on centre.
        float baseline = centre - (text.descent() + text.ascent()) / 2f;
        tint(text, 0x000000, 0.75f, pressed);
        canvas.drawText(label, 40, 1.8f + baseline, text);
        if (pressed)
            tint(text, 0xFFFFFF, 1f, true);
        else
            shade(text, palette.letter, 1f, false);
        canvas.drawText(label, 40, baseline, text);
        // Clears the letter gradient so later users of the shared text paint start flat.
        text.setShader(null);
    }

    // ------------------------------------------------------------ thumbsticks

    /** Stick in one piece: the well at the centre and the knob displaced by
     *  ({@code nubX}, {@code nubY}). */
    void stick(Canvas canvas, float cx, float cy, float size,
               float nubX, float nubY, boolean engaged)
    {
        stickWell(canvas, cx, cy, size, engaged);
        float[] at = knobAt(cx, cy, size, nubX, nubY);
        stickKnob(canvas, at[0], at[1], size, engaged);
    }

    /**
     * Where the knob centre is drawn: the stick centre pushed by the
     * deflection scalars times the knob's travel, scaled with {@code size}.
     */
    static float[] knobAt(float cx, float cy, float size,
                           float nubX, float nubY)
    {
        // Travel is 24.32 / 38 = 0.64 of size. With size 100 and a deflection of 1, the knob
        // centre moves 64 px.
        float travel = size * 24.32f / RADIUS;
        return new float[]{cx + nubX * travel, cy + nubY * travel};
    }

    /** Just the well at the stick centre — the part that stays put while the
     *  knob moves. */
    void stickWell(Canvas canvas, float cx, float cy, float size,
                   boolean engaged)
    {
        // The well never gets the press shrink, so it stays fixed under a moving knob.
        enter(canvas, cx, cy, size / RADIUS, false);

        tint(fill, 0x050810, engaged ? 0.3f : 0.2f, engaged);
        canvas.drawCircle(40, 40, RADIUS, fill);

        tint(line, engaged ? 0xFFFFFF : 0xE6EDF5,
             engaged ? 1f : 0.85f, engaged);
        line.setStrokeWidth(engaged ? 2.5f : 1.8f);
        canvas.drawCircle(40, 40, 36.8f, line);
        canvas.restore();
    }

    /** Just the knob, centred at ({@code cx}, {@code cy}), as placed by
     *  {@link #knobAt}. */
    void stickKnob(Canvas canvas, float cx, float cy, float size,
                   boolean engaged)
    {
        canvas.save();
        canvas.translate(cx, cy);
        // There is no 40-unit shift here because the knob is drawn around the origin at its placed
        // centre.
        float nubScale = size / RADIUS;
        canvas.scale(nubScale, nubScale);
        tint(fill, 0x050810, engaged ? 0.5f : 0.35f, engaged);
        canvas.drawCircle(0, 0, KNOB_RADIUS, fill);
        if (engaged)
        {
            tint(fill, 0xFFFFFF, 0.25f, true);
            canvas.drawCircle(0, 0, KNOB_RADIUS, fill);
        }

        tint(line, engaged ? 0xFFFFFF : 0xE6EDF5, 1f, engaged);
        line.setStrokeWidth(engaged ? 2.6f : 2f);
        // With a stroke width of 2, a radius of 12.68 puts the stroke's outer edge exactly on the
        // 13.68 fill edge. The engaged 2.6 stroke extends 0.3 beyond it.
        canvas.drawCircle(0, 0, KNOB_RADIUS - 1, line);

        // Centre pip.
        tint(fill, 0xFFFFFF, engaged ? 1f : 0.85f, engaged);
        canvas.drawCircle(0, 0, 3.2f, fill);
        canvas.restore();
    }

    // --------------------------------------------------------------- D-pad pad

    /**
     * Direction pad as four small discs with arrowheads; a disc lights up
     * while its bit is set in {@code active}.
     */
    void pad(Canvas canvas, float cx, float cy, float size, int active)
    {
        enter(canvas, cx, cy, size / RADIUS, false);

        // Up, down, left, right: direction bits and unit offsets.
        int[] bits = {4, 8, 1, 2};
        float[][] slots = {{0, -1f}, {0, 1f}, {-1f, 0}, {1f, 0}};
        for (int i = 0; i < 4; i++)
        {
            // Discs sit 24.5 units from centre. With radius 11.5 their outer edge reaches 36,
            // inside the 38-unit card radius.
            float ox = 40 + slots[i][0] * 24.5f;
            float oy = 40 + slots[i][1] * 24.5f;
            boolean on = (active & bits[i]) != 0;
            tint(fill, 0x050810, on ? 0.35f : 0.22f, on);
            canvas.drawCircle(ox, oy, 11.5f, fill);
            if (on)
            {
                tint(fill, 0xFFFFFF, 0.28f, true);
                canvas.drawCircle(ox, oy, 10.8f, fill);
            }
            tint(line, on ? 0xFFFFFF : 0xE6EDF5, on ? 1f : 0.85f, on);
            line.setStrokeWidth(on ? 1.8f : 1.3f);
            canvas.drawCircle(ox, oy, 10.8f, line);
            drawChevron(canvas, ox, oy, slots[i][0], slots[i][1], on);
        }
        canvas.restore();
    }

    /**
     * Arrowhead at ({@code ox}, {@code oy}) pointing along the unit direction
     * ({@code slotX}, {@code slotY}), tip 4.6 units out.
     */
    private void drawChevron(Canvas canvas, float ox, float oy,
                             float slotX, float slotY, boolean on)
    {
        tint(line, on ? 0xFFFFFF : 0xE6EDF5, 1f, on);
        line.setStrokeWidth(on ? 1.9f : 1.5f);
        tri.reset();
        // For up (0, -1) at (ox, oy), the tip is at (ox, oy − 4.6) and the wings are at (ox ± 4.6,
        // oy + 1.84). The base is pulled back by 0.4 of the tip offset.
        float tipX = slotX * 4.6f;
        float tipY = slotY * 4.6f;
        float baseX = ox - tipX * 0.4f;
        float baseY = oy - 0.4f * tipY;
        tri.moveTo(baseX - tipY, baseY + tipX);
        tri.lineTo(ox + tipX, oy + tipY);
        tri.lineTo(baseX + tipY, baseY - tipX);
        canvas.drawPath(tri, line);
    }

    /**
     * Classic direction pad: a gradient cross with a theme ring and a faint
     * inner outline; held arms light up and their chevrons turn white. Bits
     * in {@code active}: 4 up, 8 down, 1 left, 2 right.
     */
    void classicPad(Canvas canvas, float cx, float cy, float size, int active)
    {
        Palette palette = chrome();
        // The cross spans 6 to 74, a half-extent of 34, so size is the cross's half-width in
        // pixels.
        enter(canvas, cx, cy, size / 34f, false);
        shade(fill, palette.base, 1f, false);
        Path cross = CROSS;
        canvas.drawPath(cross, fill);

        boolean up = (active & 4) != 0;
        boolean down = (active & 8) != 0;
        boolean left = (active & 1) != 0;
        boolean right = (active & 2) != 0;

        // Passed as pressed so the arm highlight uses the floored level: 0.22 × 0.95 ≈ 0.21 at the
        // default opacity.
        tint(fill, 0xFFFFFF, 0.22f, true);
        if (up) canvas.drawPath(ARM_UP, fill);
        if (down) canvas.drawPath(ARM_DOWN, fill);
        if (left) canvas.drawPath(ARM_LEFT, fill);
        if (right) canvas.drawPath(ARM_RIGHT, fill);

        // Outer ring, then a thin inner echo of the cross at 90%.
        tint(line, palette.ring, 1f, false);
        line.setStrokeWidth(2f);
        canvas.drawPath(cross, line);
        canvas.save();
        // Scales about the card centre so the 90% echo stays concentric with the cross.
        canvas.translate(40, 40);
        canvas.scale(0.9f, 0.9f);
        canvas.translate(-40, -40);
        tint(line, palette.ringHi, 0.35f, false);
        line.setStrokeWidth(0.7f);
        canvas.drawPath(cross, line);
        canvas.restore();

        chevron(canvas, palette, CHEV_UP, up);
        chevron(canvas, palette, CHEV_DOWN, down);
        chevron(canvas, palette, CHEV_LEFT, left);
        chevron(canvas, palette, CHEV_RIGHT, right);

        tint(fill, palette.ringHi, 1f, false);
        canvas.drawCircle(40, 40, 3f, fill);  // centre pip
        canvas.restore();
    }

    private void chevron(Canvas canvas, Palette palette, Path path,
                         boolean held)
    {
        tint(line, held ? 0xFFFFFF : palette.ringHi, 1f, held);
        line.setStrokeWidth(held ? 3f : 2.2f);
        canvas.drawPath(path, line);
    }

    // ------------------------------------------- SVG glyph path builder

    /**
     * Build a path from absolute SVG path data: M/L/H/V/C/Q/A/Z, with
     * implicit command repeats (numbers after M continue as L). Any other
     * command throws {@link IllegalArgumentException}.
     */
    static Path svg(String data)
    {
        Path path = new Path();
        // Commands and numbers must be separated by commas or whitespace. Empty data leaves one
        // empty token, and charAt(0) then throws.
        String[] s = data.trim().replace(",", " ").split("\\s+");
        int i = 0;
        float cx = 0, cy = 0, sx = 0, sy = 0;
        char cmd = 'M';
        while (i < s.length)
        {
            // A lowercase (relative) command letter reaches the default case and throws. Too few
            // numbers after a command throw ArrayIndexOutOfBoundsException.
            char c = s[i].charAt(0);
            if (Character.isLetter(c))
            {
                i++;
                if (c == 'Z')
                {
                    // Z resets the current point to the subpath start, so a following H or V
                    // measures from there. Z reads no numbers, hence the continue.
                    path.close();
                    cmd = c;
                    cx = sx;
                    cy = sy;
                    continue;
                }
                cmd = c;
            }
            switch (cmd)
            {
                case 'M':
                    // (sx, sy) keeps the subpath start for Z, and (cx, cy) becomes the current
                    // point.
                    sx = p(s[i++]);
                    cy = p(s[i++]);
                    path.moveTo(sx, cy);
                    sy = cy;
                    cmd = 'L';   // repeats after a move are lines
                    cx = sx;
                    break;
                case 'L':
                    cx = p(s[i++]);
                    cy = p(s[i++]);
                    path.lineTo(cx, cy);
                    break;
                case 'H':
                    cx = p(s[i++]);
                    // H and V reuse the other coordinate of the current point, so cx and cy must
                    // stay current after every command.
                    path.lineTo(cx, cy);
                    break;
                case 'V':
                    cy = p(s[i++]);
                    path.lineTo(cx, cy);
                    break;
                case 'C':
                    float c1x = p(s[i++]), c1y = p(s[i++]);
                    float c2x = p(s[i++]), c2y = p(s[i++]);
                    cx = p(s[i++]); cy = p(s[i++]);
                    path.cubicTo(c1x, c1y, c2x, c2y, cx, cy);
                    break;
                case 'Q':
                    float qx = p(s[i++]), qy = p(s[i++]);
                    cx = p(s[i++]); cy = p(s[i++]);
                    path.quadTo(qx, qy, cx, cy);
                    break;
                case 'A':
                    float rx = p(s[i++]), ry = p(s[i++]);
                    float angle = p(s[i++]);
                    boolean large = p(s[i++]) != 0, sweep = p(s[i++]) != 0;
                    float ex = p(s[i++]);
                    float ey = p(s[i++]);
                    // arc() needs the old current point as its start, so cx and cy are only
                    // updated afterwards.
                    arc(path, cx, cy, rx, ry, angle, large, sweep, ex, ey);
                    cx = ex;
                    cy = ey;
                    break;
                default:
                    throw new IllegalArgumentException("svg command " + cmd);
            }
        }
        return path;
    }

    private static float p(String number)
    {
        return Float.parseFloat(number);
    }

    /**
     * SVG endpoint arc → centre/angle arc: scale out-of-reach radii up, solve
     * the centre, then adjust the sweep by 2π to match the flags. The x-axis
     * rotation {@code phi} is not applied. Zero radii draw a straight line.
     */
    private static void arc(Path path, float x1, float y1, float rx, float ry,
                            float phi, boolean large, boolean sweep,
                            float x2, float y2)
    {
        if (rx == 0 || ry == 0)
        {
            path.lineTo(x2, y2);
            return;
        }

        double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
        double radiusX = rx, radiusY = ry;

        // A lambda above 1 means the endpoints are farther apart than the radii can reach, and
        // both radii grow by sqrt(lambda). For endpoints 10 apart with rx = ry = 4, lambda = 25/16
        // and the radius becomes 5, a half circle.
        double lambda = dx * dx / (radiusX * radiusX) + dy * dy / (radiusY * radiusY);
        if (lambda > 1)
        {
            radiusX *= Math.sqrt(lambda);
            radiusY *= Math.sqrt(lambda);
        }

        double rx2 = radiusX * radiusX;
        double termY = rx2 * dy * dy;
        double termX = radiusY * radiusY * dx * dx;
        double numerator = rx2 * radiusY * radiusY - termY - termX;
        double root = termY + termX;
        // A root of 0 means the endpoints coincide and the centre is their midpoint. Math.max
        // stops rounding after the radius scaling from taking the square root of a tiny negative.
        double coef = root == 0 ? 0
            : Math.sqrt(Math.max(0, numerator / root));
        // Of the two possible centres, this flag pairing picks the one that gives the requested
        // large-arc and sweep combination.
        if (large == sweep) coef = -coef;
        double cdx = coef * radiusX * dy / radiusY;
        double cdy = -coef * radiusY * dx / radiusX;

        double cx = (x1 + x2) / 2.0 + cdx;
        double cy = (y1 + y2) / 2.0 + cdy;

        double angle1 = Math.atan2((dy - cdy) / radiusY, (dx - cdx) / radiusX);
        double sweepAngle = Math.atan2(
            (-dy - cdy) / radiusY, (-dx - cdx) / radiusX) - angle1;
        // Forces the sign of the sweep to match the flag: positive (clockwise with y down) when
        // sweep is set, negative otherwise.
        if (sweep && sweepAngle < 0) sweepAngle += 2 * Math.PI;
        if (!sweep && sweepAngle > 0) sweepAngle -= 2 * Math.PI;

        // forceMoveTo is false, so the arc joins the current point instead of starting a new
        // contour.
        path.arcTo(new RectF((float) (cx - radiusX), (float) (cy - radiusY),
                             (float) (cx + radiusX), (float) (cy + radiusY)),
                   (float) Math.toDegrees(angle1),
                   (float) Math.toDegrees(sweepAngle), false);
    }

    // ------------------------------------------------------------- geometry

    /**
     * Half-extent of the stick knob for a stick of {@code size}, slightly
     * larger than the drawn {@link #KNOB_RADIUS}.
     */
    static float knobHalf(float size)
    {
        // 15.68 is 2 units more than KNOB_RADIUS. At size 38 this returns 15.68.
        return size * 15.68f / RADIUS;
    }
}

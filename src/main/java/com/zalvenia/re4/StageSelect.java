/*
 * Parses a stage and room table from a binary file and turns it into a tappable list in a Sheet.
 * The buffer starts with a stage count, followed by one offset per stage, where zero means the
 * stage is skipped. Each stage block holds an entry count followed by fixed-size entries, and each
 * entry becomes a Point. The list view groups entries under a heading per stage, and tapping a row
 * hands its Point to the Jump.
 */
package com.zalvenia.re4;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A developer stage select built from the game's {@code debug/roominfo.dat}: each entry is listed
 * per stage, and tapping one hands it to a {@link Jump}.
 */
final class StageSelect {
  static final class Point {
    final int stage, room, point;
    final float x, y, z, angle;
    /** The table's own label; may be empty. */
    final String name;

    Point(int stage, int room, int point, float x, float y, float z, float angle, String name) {
      this.stage = stage;
      this.room = room;
      this.point = point;
      this.x = x;
      this.y = y;
      this.z = z;
      this.angle = angle;
      this.name = name;
    }
  }

  interface Jump {
    void go(Point p);
  }

  private StageSelect() {}

  static List<Point> read(File roominfo) throws IOException {
    // ByteBuffer.wrap reads big-endian by default, so every multi-byte field in the file is taken
    // in that order.
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(roominfo.toPath()));
    List<Point> out = new ArrayList<>();
    int stages = b.getInt(0);
    for (int stage = 0; stage < stages; stage++) {
      int offset = b.getInt(4 + stage * 4);
      if (offset == 0) continue;
      int count = b.getInt(offset);
      int room = -1, ordinal = 0;
      for (int i = 0; i < count; i++) {
        // Each entry is 32 bytes and starts after the 4-byte count, so entry 2 begins at offset +
        // 68.
        int o = offset + 4 + i * 32;
        // Without bit 0 of the flags the entry carries no position; it is listed at the origin.
        boolean placed = (b.getShort(o) & 1) != 0;
        int r = b.getShort(o + 2) & 0xFFFF;
        // The point number counts consecutive entries of the same room: rooms 0x100, 0x100, 0x101,
        // 0x100 give 0, 1, 0, 0.
        ordinal = r == room ? ordinal + 1 : 0;
        room = r;
        out.add(new Point(stage, r, ordinal,
            placed ? b.getFloat(o + 4) : 0f, placed ? b.getFloat(o + 8) : 0f,
            placed ? b.getFloat(o + 12) : 0f, placed ? b.getFloat(o + 16) : 0f,
            string(b, b.getInt(o + 20))));
      }
    }
    return out;
  }

  private static String string(ByteBuffer b, int o) {
    // A label offset of zero or less, or one past the buffer, gives an empty label; a label with
    // no terminator runs to the buffer's end.
    if (o <= 0 || o >= b.limit()) return "";
    int end = o;
    while (end < b.limit() && b.get(end) != 0) end++;
    byte[] raw = new byte[end - o];
    for (int i = 0; i < raw.length; i++) raw[i] = b.get(o + i);
    // Labels are zero-terminated Shift_JIS.
    return new String(raw, Charset.forName("Shift_JIS")).trim();
  }

  static void show(Activity activity, File gameDir, Jump jump) {
    List<Point> points;
    try {
      points = read(new File(gameDir, "files/debug/roominfo.dat"));
    } catch (IOException | RuntimeException e) {
      new Sheet(activity, Tr.t("Stage Select"), Tr.t("debug/roominfo.dat could not be read: ") + e.getMessage())
          .action(Tr.t("Close"), null, true, false, null).show();
      return;
    }
    Sheet sheet = new Sheet(activity, Tr.t("Stage Select"),
        Tr.t("Developer only. Jumps from free play; the story flags stay as they are."));
    LinearLayout rows = new LinearLayout(activity);
    rows.setOrientation(LinearLayout.VERTICAL);
    // Starting at -1 guarantees a heading before the first entry, and read emits entries stage by
    // stage.
    int stage = -1;
    for (Point p : points) {
      // A heading before the first entry of each stage.
      if (p.stage != stage) {
        stage = p.stage;
        rows.addView(Ui.text(activity, "Stage " + stage, 13, Ui.SECONDARY),
            Ui.matchWidth(Ui.dp(activity, 8)));
      }
      // Room 0x10A, point 3 with an empty name renders as "10A.3  -".
      TextView row = Ui.text(activity, String.format("%03X.%d  %s", p.room, p.point,
          p.name.isEmpty() ? "-" : p.name), 13, Ui.TEXT);
      row.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8), Ui.dp(activity, 10), Ui.dp(activity, 8));
      row.setBackground(Ui.touchBox(activity, Ui.BUTTON, 0, 0));
      row.setClickable(true);
      // The sheet is dismissed before the jump runs.
      row.setOnClickListener(v -> { sheet.dismiss(); jump.go(p); });
      rows.addView(row, Ui.matchWidth(Ui.dp(activity, 2)));
    }
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(rows);
    sheet.view(scroll).action(Tr.t("Cancel"), null, false, false, null).show();
  }
}

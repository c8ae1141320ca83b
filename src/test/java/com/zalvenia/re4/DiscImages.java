package com.zalvenia.re4;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Makes a small plain disc image of the layout that the disc stand-in reads: boot header, a tiny
 * executable, the file table and the files. Run as a program it writes a sample:
 * {@code java -cp target/test-classes com.zalvenia.re4.DiscImages out.iso [GAMEID]}.
 */
public final class DiscImages {
    public static void main(String[] args) throws IOException {
        make(new File(args[0]), args.length > 1 ? args[1] : "RB4E08", sampleFiles());
    }

    /** The files of a sample game: a stage table with one stage of two points, and one more. */
    static Map<String, byte[]> sampleFiles() {
        ByteBuffer room = ByteBuffer.allocate(8 + 4 + 64 + 8);
        room.putInt(1).putInt(8).putInt(2);
        room.putShort((short) 1).putShort((short) 0x100).putFloat(10f).putFloat(20f).putFloat(30f)
                .putFloat(90f).putInt(76).putLong(0);
        room.putShort((short) 1).putShort((short) 0x101).putFloat(-5f).putFloat(0f).putFloat(7.5f)
                .putFloat(0f).putInt(0).putLong(0);
        room.put("Village".getBytes(StandardCharsets.US_ASCII));
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("debug/roominfo.dat", room.array());
        files.put("readme.txt", "sample disc\n".getBytes(StandardCharsets.US_ASCII));
        return files;
    }

    /** Writes the image: paths below files/, with '/' between folders. */
    static File make(File out, String id, Map<String, byte[]> files) throws IOException {
        // The folders and files as a tree, listed depth first as the file table wants them.
        TreeMap<String, Object> root = new TreeMap<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            TreeMap<String, Object> dir = root;
            String[] parts = f.getKey().split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                @SuppressWarnings("unchecked")
                TreeMap<String, Object> sub = (TreeMap<String, Object>)
                        dir.computeIfAbsent(parts[i], k -> new TreeMap<String, Object>());
                dir = sub;
            }
            dir.put(parts[parts.length - 1], f.getValue());
        }
        List<Object[]> entries = new ArrayList<>();  // {name, data or null, parent, end}
        entries.add(new Object[] { "", null, 0, 0 });
        list(root, 0, entries);
        entries.get(0)[3] = entries.size();
        StringBuilder names = new StringBuilder();
        int fst = 0x3000, tableSize = entries.size() * 12;
        int[] nameOffsets = new int[entries.size()];
        for (int i = 1; i < entries.size(); i++) {
            nameOffsets[i] = names.length();
            names.append(entries.get(i)[0]).append('\0');
        }
        int fstSize = tableSize + names.length();
        int data = (fst + fstSize + 0x7FFF) & ~0x7FFF;
        int size = data;
        for (Object[] e : entries) if (e[1] != null) size += (((byte[]) e[1]).length + 31) & ~31;
        ByteBuffer image = ByteBuffer.allocate(size);
        image.put(id.getBytes(StandardCharsets.US_ASCII));
        image.putInt(0x420, 0x2000).putInt(0x424, fst).putInt(0x428, fstSize);
        image.putInt(0x2000, 0x100).putInt(0x2000 + 0x90, 0x100);  // one text section
        for (int i = 0; i < entries.size(); i++) {
            Object[] e = entries.get(i);
            int at = fst + i * 12;
            boolean dir = e[1] == null;
            image.putInt(at, (dir ? 0x01000000 : 0) | nameOffsets[i]);
            if (dir) {
                image.putInt(at + 4, (Integer) e[2]).putInt(at + 8, (Integer) e[3]);
            } else {
                byte[] bytes = (byte[]) e[1];
                image.putInt(at + 4, data).putInt(at + 8, bytes.length);
                image.put(data, bytes);
                data += (bytes.length + 31) & ~31;
            }
        }
        image.put(fst + tableSize, names.toString().getBytes(StandardCharsets.US_ASCII));
        Files.write(out.toPath(), image.array());
        return out;
    }

    private static void list(TreeMap<String, Object> dir, int parent, List<Object[]> entries) {
        for (Map.Entry<String, Object> e : dir.entrySet()) {
            if (e.getValue() instanceof byte[]) {
                entries.add(new Object[] { e.getKey(), e.getValue(), 0, 0 });
            } else {
                Object[] entry = { e.getKey(), null, parent, 0 };
                int index = entries.size();
                entries.add(entry);
                @SuppressWarnings("unchecked")
                TreeMap<String, Object> sub = (TreeMap<String, Object>) e.getValue();
                list(sub, index, entries);
                entry[3] = entries.size();
            }
        }
    }
}

/*
 * Stand-in tool for the content server's data files: packs the files of folders into a guide data
 * file (.dda) as the app reads it. A long header length, then per file an index record of 116
 * bytes (its name written as UTF and padded to 100 bytes, its offset, its size), then the files,
 * each encrypted on its own with the app's RC4 key (through the app's own Rc4InputStream).
 * Usage: DdaPacker <source folder>... <target .dda>
 */
package stub;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.data.Rc4InputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DdaPacker {

    private static final int INDEX_SIZE = 116;
    private static final int NAME_SIZE = 100;

    public static void main(String[] args) throws IOException {
        List<File> files = new ArrayList<File>();
        for (int i = 0; i < args.length - 1; i++) {
            files.addAll(Arrays.asList(new File(args[i]).listFiles()));
        }
        Collections.sort(files);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[args.length - 1]));
        long offset = 8 + (long) INDEX_SIZE * files.size();
        out.writeLong(offset);
        for (File file : files) {
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            new DataOutputStream(name).writeUTF(file.getName());
            out.write(Arrays.copyOf(name.toByteArray(), NAME_SIZE));
            out.writeLong(offset);
            out.writeLong(file.length());
            offset += file.length();
        }
        byte[] buffer = new byte[8192];
        for (File file : files) {
            InputStream in = new Rc4InputStream(file, AudioguideApp.Mode.ENCRYPT_MODE, file.length());
            long remaining = file.length();
            while (remaining > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                out.write(buffer, 0, read);
                remaining -= read;
            }
            in.close();
        }
        out.close();
    }
}

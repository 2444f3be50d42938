/*
 * Checks three readers: the RC4 cipher against a fixed vector in both directions, OfflineMapLoader
 * taking bitmaps out of a guide data file, and Storage reporting free space over a shadowed
 * StatFs.
 */
package cz.tellevia.audioguide.data;

import static cz.tellevia.audioguide.AppDriver.CONTENT;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading the encrypted entries of a guide data file. */
@RunWith(RobolectricTestRunner.class)
public class BlobFileTest {

    @Test
    public void rc4MatchesAKnownTestVectorBothWays() {
        byte[] plain = "Plaintext".getBytes(StandardCharsets.US_ASCII);
        byte[] encrypted = new byte[plain.length];
        // Encrypts plain.length bytes from offset 0 of the input into offset 0 of the output.
        new Rc4Cipher("Key".getBytes(StandardCharsets.US_ASCII)).encrypt(plain, 0, encrypted, 0, plain.length);
        assertArrayEquals(new byte[] { (byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3 }, encrypted);

        // A new cipher is needed because the first one's keystream has already moved on. Each
        // decrypt call takes the next keystream byte, so the first two bytes come back as 'P' and
        // 'l'.
        Rc4Cipher decrypting = new Rc4Cipher("Key".getBytes(StandardCharsets.US_ASCII));
        assertEquals('P', decrypting.decrypt(0xBB));
        assertEquals('l', decrypting.decrypt(0xF3));
    }

    @Test
    public void imagesAreFoundByNameIgnoringCaseAndScaledToFit() throws Exception {
        String blob = new File(CONTENT, "brno_tour_vr_1_cs.dda").getPath();
        OfflineMapLoader loader = new OfflineMapLoader();

        // With -1 for both sizes, the image is returned at its own 160 by 120.
        Bitmap image = loader.GetBitmapFromBlob(blob, "P1A.png", -1, -1, Bitmap.Config.RGB_565);
        assertEquals(160, image.getWidth());
        assertEquals(120, image.getHeight());
        // Asked to fit 100 by 100, the loader uses a scale of 4, and the resulting width is 100.
        Bitmap scaled = loader.GetBitmapFromBlob(blob, "map_sights.png", 100, 100, Bitmap.Config.RGB_565);
        assertEquals(4, loader.getScale());
        assertEquals(100, scaled.getWidth());
        // A name that is missing from the data file gives null, not an exception.
        assertNull(loader.GetBitmapFromBlob(blob, "absent.png", -1, -1, Bitmap.Config.RGB_565));
    }

    @Test
    public void storageTellsItsFreeSpace() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Registers 250 available blocks; the shadow counts 4096 bytes per block, giving 1,024,000
        // bytes. That amount divided by 1,000,000 and rounded to two places is shown as "1.02 MB".
        ShadowStatFs.registerStats(dir, 1000, 500, 250);
        Storage storage = new Storage(dir, "Phone");

        assertEquals(250L * 4096, storage.getStorageFreeSpace());
        assertEquals("1.02 MB", storage.getCapacity(RuntimeEnvironment.getApplication()));
    }
}

/*
 * Calls the app's downloaders against the content server rule. XmlDownloader gives a guide's
 * newest version and size, and BlobSizeDownloader gives the size of a data file. ResourcesStorage
 * preloads guide images and reports to a listener either that all arrived or which ones failed.
 * server.server() exposes the last Authorization header, which the test uses to check that none
 * was sent.
 */
package cz.tellevia.audioguide.files;

import static cz.tellevia.audioguide.AppDriver.*;
import static org.junit.Assert.*;

import cz.tellevia.audioguide.data.BlobSizeDownloader;
import cz.tellevia.audioguide.exc.RemoteFileException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The content server's answers as the app asks for them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFilesTest {

    @Rule
    public final ServerRule server = contentServer();

    @Test
    public void newestGuideVersionAndFileSizesComeFromTheServer() throws Exception {
        XmlDownloader.XmlVersionAndSizeBox box = XmlDownloader.getXmlVersionAndSize("brno");
        assertEquals(18, box.getVersion());
        // The expected size is that of the same file in the local content folder.
        assertEquals(new File(CONTENT, "brno_vr_18.xml").length(), box.getSize());
        // no account is set, so none goes over the wire
        assertNull(server.server().lastAuthorization());

        assertEquals(Long.valueOf(70705), BlobSizeDownloader.getFileSize("brno_tour_vr_2_cs.dda"));
        try {
            // A file the server lacks raises RemoteFileException rather than returning null.
            BlobSizeDownloader.getFileSize("unknown.dda");
            fail("The size of an unknown file");
        } catch (RemoteFileException expected) {
            // the server has no such file
        }
        assertNull(server.server().lastAuthorization());

        try {
            XmlDownloader.getXmlVersionAndSize("prague");
            fail("The version of a guide the server does not have");
        } catch (RemoteFileException expected) {
            // an empty answer
        }
    }

    @Test
    public void guideImagesArePreloadedOrTheirErrorsReported() throws Exception {
        // Holds the first callback result, either "all" or the error map; the test waits until it
        // is non-null.
        final AtomicReference<Object> outcome = new AtomicReference<Object>();
        ResourcesStorage.MultipleDownloadListener listener = new ResourcesStorage.MultipleDownloadListener() {
            @Override
            public void onAllDownloaded() {
                outcome.set("all");
            }

            @Override
            public void onSomeErrors(Map<String, Exception> errors) {
                outcome.set(errors);
            }
        };
        assertFalse(ResourcesStorage.existGuideImage("brno.jpg", app()));
        ResourcesStorage.preloadAllImages(new HashSet<String>(Arrays.asList("brno.jpg", "olomouc.jpg")), listener, app());
        waitFor("the images", () -> outcome.get() != null);
        assertEquals("all", outcome.get());
        assertTrue(ResourcesStorage.existGuideImage("brno.jpg", app()));

        // Cleared before the second batch so that the wait cannot pass on the first batch's
        // result.
        outcome.set(null);
        ResourcesStorage.preloadAllImages(new HashSet<String>(Arrays.asList("brno_vily.jpg", "missing.jpg")), listener, app());
        waitFor("the images", () -> outcome.get() != null);
        // Only missing.jpg is reported, and brno_vily.jpg from the same batch is still stored.
        assertEquals(new HashSet<String>(Arrays.asList("missing.jpg")), ((Map<?, ?>) outcome.get()).keySet());
        assertTrue(ResourcesStorage.existGuideImage("brno_vily.jpg", app()));
        assertFalse(ResourcesStorage.existGuideImage("missing.jpg", app()));
    }
}

/*
 * Parses one inline guide document with each SAX handler and checks that each picks out the cs
 * localization, the Tour action, store order 2 and the requested point. The document includes an
 * en localization, a Trips action and another store of order 1, all with a point of id 1, so a
 * handler that matched the wrong element would report "Wrong" titles. A handler can stop parsing
 * by throwing MySAXTerminationException, which parse ignores. The last test reads the init data of
 * the Brno guide bundled with the app.
 */
package cz.tellevia.audioguide.data;

import static cz.tellevia.audioguide.AppDriver.app;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.DefaultHandler;

/** The readers of the guide XML pick the right localization, action, store and point. */
@RunWith(RobolectricTestRunner.class)
public class GuideDataTest {

    /**
     * Holds store two's navigate='FALSE', its hit rectangle, entities in its text and info, and a
     * sub point; these are the values the handlers must carry over.
     */
    private static final String XML = "<Data id='g'>"
            + "<DataLocalization id='en'><Tour id='t'><Store order='1' title='Wrong localization'><Points>"
            + "<Point id='1' title='Wrong' lat='1' lon='1'><Text>wrong</Text></Point></Points></Store></Tour></DataLocalization>"
            + "<DataLocalization id='cs'>"
            + "<Trips id='x'><Store order='1' title='Wrong action'><Points><Point id='1' title='Wrong' lat='1' lon='1'/></Points></Store></Trips>"
            + "<Tour id='t'>"
            + "<Store order='1' title='Other store'><Points><Point id='1' title='Wrong' lat='1' lon='1'/></Points></Store>"
            + "<Store order='2' title='Store two' type='muzeum' offlineMap='m.png' latMin='10' longMin='20' latMax='30' longMax='40'><Points>"
            + "<Point id='1' title='One' type='sight' lat='49000000' lon='16000000' navigate='FALSE' x1='1' y1='2' x2='3' y2='4' audioFile='a.mp3' thumbImg='t.png'>"
            + "<Text>Point &amp; text</Text><Info>Point &lt;b&gt;info</Info><Images><Image file='i1.png'/><Image file='i2.png'/></Images>"
            + "<SubPoint id='1a' title='Sub' audioFile='s.mp3'><Text>Sub point text</Text><Info>Sub info</Info>"
            + "<Images><Image file='s1.png'/></Images></SubPoint>"
            + "</Point>"
            + "<Point id='2' title='Two' lat='49000001' lon='16000001'/>"
            + "</Points></Store></Tour></DataLocalization></Data>";

    private static void parse(DefaultHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespace awareness on, the handlers receive element names as local names.
        factory.setNamespaceAware(true);
        try {
            factory.newSAXParser().parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), handler);
        } catch (MySAXTerminationException e) {
            // the handler has what it needs
        }
    }

    @Test
    public void storeHandlerReadsTheRequestedStoreWithPointsAndCutTexts() throws Exception {
        // The last argument cuts the point text, so "Point & text" becomes "Point & t", its first
        // 9 characters.
        StoreHandler handler = new StoreHandler("cs", "Tour", 2, true, true, 9);
        parse(handler);
        Store store = handler.getData();

        assertEquals("Store two", store.getTitle());
        assertEquals("muzeum", store.getType());
        assertEquals("m.png", store.getOfflineMap());
        assertEquals(30, store.getLatMax());
        assertEquals(2, store.getPoints().size());
        PointData one = store.getPoints().get(0);
        assertEquals("One", one.getTitle());
        // the parser gives the text in pieces around the entity; the spaces between them stay
        assertEquals("Point & t", one.getText());
        // navigate='FALSE' marks point one as not navigable, while point two has no navigate
        // attribute and is navigable.
        assertFalse(one.isNavigable());
        // The hit rectangle runs from x1 1 to x2 3, so its centre x is 2.
        assertEquals(2f, one.getHitRectCenter().x, 0);
        assertTrue(store.getPoints().get(1).isNavigable());

        // With both flags false, the store is still read, but its points list is null rather than
        // empty.
        StoreHandler withoutPoints = new StoreHandler("cs", "Tour", 2, false, false, 0);
        parse(withoutPoints);
        assertEquals("Store two", withoutPoints.getData().getTitle());
        assertNull(withoutPoints.getData().getPoints());
    }

    @Test
    public void pointHandlerReadsThePointWithSubPointsAndCutsSubPointText() throws Exception {
        // This reads point "1" of the same store with a cut of 3, so the sub point's text "Sub
        // point text" becomes "Sub".
        PointHandler handler = new PointHandler("cs", "Tour", 2, "1", 3);
        parse(handler);
        PointData point = handler.getData();

        assertEquals("One", point.getTitle());
        assertEquals("a.mp3", point.getAudioFile());
        assertEquals(" ", point.getText());
        // The escaped tag in Info is unescaped into a literal "<b>".
        assertEquals("Point <b>info", point.getInfo());
        assertEquals(2, point.getImages().size());
        SubPoint sub = point.getSubPoints().get(0);
        assertEquals("Sub", sub.getTitle());
        assertEquals("Sub", sub.getText());
        assertEquals("Sub info", sub.getInfo());
        assertEquals("s1.png", sub.getImages().get(0).getFileName());
        assertFalse(sub.isNavigable());

        // An id that no point has gives null data.
        PointHandler missing = new PointHandler("cs", "Tour", 2, "9", 0);
        parse(missing);
        assertNull(missing.getData());
    }

    @Test
    public void textHandlerGivesThePointOrTheSubPointText() throws Exception {
        // A null sub point id selects the point's own text, which comes back whole with its entity
        // decoded.
        PointSubPointTextHandler pointText = new PointSubPointTextHandler("cs", "Tour", 2, "1", null);
        parse(pointText);
        assertEquals("Point & text", pointText.getData());

        PointSubPointTextHandler subText = new PointSubPointTextHandler("cs", "Tour", 2, "1", "1a");
        parse(subText);
        assertEquals("Sub point text", subText.getData());
    }

    @Test
    public void initDataHasTheLocalizationsActionsAndStoresOfTheBundledGuide() throws Exception {
        Guide guide = new Guide("Brno", 0f, 0f, "brno", null, "");
        guide.setLastDataVersion(17);
        // Reads the init data of the guide with id brno, at data version 17.
        Data data = app().readInitData(guide);

        assertEquals("brno", data.getId());
        assertEquals(2, data.getDataLocalizations().size());
        // The English localization is the second of the two.
        DataLocalization english = data.getDataLocalizations().get(1);
        assertEquals("English", english.getLanguageName());
        assertEquals("brno_tour_vr_1", english.getTour().getId());
        assertEquals(Long.valueOf(62113), english.getTour().getFileSize());
        assertEquals(4, english.getTour().getStores().size());
        assertEquals("muzeum", english.getTour().getStores().get(1).getType());
        assertEquals("indoor", english.getTrips().getType());
        assertEquals("Trips", english.getTrips().getStores().get(0).getTitle());
        // The first action localization's first action is titled "Prohlídka města".
        assertEquals("Prohlídka města", data.getActionLocalizations().get(0).getTelleviaActions().get(0).getTitle());
    }
}

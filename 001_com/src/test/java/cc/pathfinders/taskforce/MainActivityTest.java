/*
 * Checks that launching MainActivity loads the start page from the bundled assets, and that this
 * page shows the app's name.
 */
package cc.pathfinders.taskforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTheStartPageOfConfigXmlFromTheAssets() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // config.xml's <content src="index.html"/>, which Cordova serves from assets/www
        assertEquals("https://localhost/index.html", Launch.loadedUrl(activity));
        // The asset is read whole as UTF-8. The test passes only if www/index.html exists among
        // the assets and contains the app_name string resource word for word.
        try (InputStream in = activity.getAssets().open("www/index.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains(activity.getString(R.string.app_name)));
        }
    }
}

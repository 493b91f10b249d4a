/*
 * Starts MainActivity in Robolectric's simulated Android and reports the URL its web view loaded.
 * The loadedUrl helper is shared with MainActivityTest, which asserts on the same address.
 */
package cc.pathfinders.taskforce;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, which plays Android: creates MainActivity and prints
 * the address its web view loaded (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity loaded " + loadedUrl(activity));
    }

    static String loadedUrl(MainActivity activity) {
        // The search starts at the decor view, so it covers the whole window and not just the
        // content layout; the shadow then gives the last URL that web view was asked to load.
        return shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /**
     * Depth-first over the view tree, with children taken in index order. The first WebView met is
     * returned, so with several the earliest in tree order wins, and null comes back when the tree
     * holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

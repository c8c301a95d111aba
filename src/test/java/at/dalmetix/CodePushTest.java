package at.dalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import at.dalmetix.gui.splash.SplashActivity_;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodePushTest {

    static final File DATA = new File("/data/data/at.cloudfacesapp");

    /** Makes an empty app data folder, as Android does at install. */
    @Before
    public void install() {
        codePush.deleteDirectory(DATA);
        assertTrue(DATA.mkdirs());
    }

    /** Starts the manifest's launcher activity and waits until it has opened the next screen. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0);
    }

    static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void noServerStoresVersionMinusOneAndOpensSplash() throws Exception {
        Activity activity = launch();

        assertEquals("-1", settings().getString("app_version", ""));
        assertEquals(SplashActivity_.class.getName(), nextScreen(activity));
    }

    @Test
    public void loadJSONFromAssetReadsShippedAssetsOnly() throws Exception {
        codePush activity = Robolectric.buildActivity(codePush.class).get();

        assertEquals("{\"items\": []}\n", activity.loadJSONFromAsset("content/content.json"));
        assertNull(activity.loadJSONFromAsset("content/missing.json"));
    }
}

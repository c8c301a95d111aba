package at.dalmetix.gui.splash;

import android.app.Activity;

/** The splash screen that codePush opens once the web content is up to date. */
public class SplashActivity_ extends Activity {
}

/*
 * Drives a single launch through CodePushTest's static helpers, so it shares their data folder,
 * their preferences file and their 30-second wait.
 */
package at.dalmetix;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the launcher activity under Robolectric against the server that -Dapp_hash_url names,
 * then prints the screen opened next, app_version and the files in www. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // install() is an instance method, so a throwaway CodePushTest is created; its
        // TemporaryFolder rule is never applied, and install() does not use it.
        new CodePushTest().install();
        // If the app_hash_url property is unset, an empty URL is stored.
        CodePushTest.settings().edit().putString("app_hash_url", System.getProperty("app_hash_url", "")).commit();

        Activity activity = CodePushTest.launch();

        System.out.println("next screen: " + CodePushTest.nextScreen(activity));
        System.out.println("app_version: " + CodePushTest.settings().getString("app_version", ""));
        Path www = CodePushTest.DATA.toPath().resolve("www");
        // Files.walk throws if the launch left no www folder; try-with-resources closes the
        // directory stream.
        try (Stream<Path> files = Files.walk(www)) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("www/" + www.relativize(file)));
        }
    }
}

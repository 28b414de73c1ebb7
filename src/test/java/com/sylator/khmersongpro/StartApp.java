/*
 * Runs the whole start as the launcher would, printing and saving each screen rather than testing
 * much. The server replacement and device setup come first, then AppHarness.start walks the splash
 * with a Screens callback that saves the splash screen, and the main screen is saved last. The
 * finally block stops the server even when the start fails or the assertion throws.
 */
package com.sylator.khmersongpro;

import static org.junit.Assert.assertNotNull;

import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: mvn -Pstart test): the server replacement, then SplashActivity as the
 * launcher starts it, the permission dialog granted, the start-up run to its end and the main
 * screen opened; each screen reached is printed with its texts and saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        try {
            System.out.println("server replacement on http://localhost:8719/");
            AppHarness.server();
            AppHarness.device();
            // The callback gets the splash activity and saves it as "1-splash"; its second print
            // only reports the permission step.
            ActivityController<KSBaseActivity> main = AppHarness.start(new AppHarness.Screens() {
                @Override
                public void splash(SplashActivity splash) throws Exception {
                    AppHarness.show(splash, "1-splash");
                    System.out.println("== permission dialog: granted");
                }
            });
            // A null controller means the start never reached KSBaseActivity.
            assertNotNull("the app did not reach KSBaseActivity", main);
            AppHarness.show(main.get(), "2-main");
        } finally {
            AppHarness.stopServer();
            System.out.println("server replacement stopped");
        }
    }
}

package au.com.telvito;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;

import au.com.telvito.presentation.activities.ActivitySplash;

/**
 * The program's start (README): the stand-in server, then the launcher activity as Android starts
 * it, following each screen it opens and saving a picture of each under target/screens; on the
 * login screen it logs in as -Dprogram.user / -Dprogram.password (a seeded user by default).
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class ProgramStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
        AppHost.picture(screen, "01-" + screen.getClass().getSimpleName());
        screen = AppHost.follow(screen);
        AppHost.picture(screen, "02-" + screen.getClass().getSimpleName());
        AppHost.submitLogin(screen, System.getProperty("program.user", "sam@bayside.example"),
                System.getProperty("program.password", "drive123"));
        screen = AppHost.follow(screen);
        AppHost.picture(screen, "03-" + screen.getClass().getSimpleName());
        host.stop();
    }
}

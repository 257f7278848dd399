package au.com.telvito;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import au.com.telvito.presentation.activities.ActivitySplash;

/**
 * The program's start (README): the stand-in server, then the launcher activity as Android starts
 * it, following each screen it opens and saving a picture of each under target/screens. With
 * -Dprogram.user and -Dprogram.password it logs in on the login screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        String user = System.getProperty("program.user", "sam@bayside.example");
        String password = System.getProperty("program.password", "drive123");
        ((EditText) screen.findViewById(R.id.login_email)).setText(user);
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        screen.findViewById(R.id.login_submit_button).performClick();
        screen = AppHost.follow(screen);
        AppHost.picture(screen, "03-" + screen.getClass().getSimpleName());
        host.stop();
    }
}

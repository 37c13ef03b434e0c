/*
 * Drives the intro screen under Robolectric, starting it with the app's real launch intent and
 * reading the intents it starts from the activity's shadow. The tests check three paths: a stored
 * session forwards straight to the main screen, a new user sees the slides and reaches login, the
 * video and the shop link, and a phone with no app for web links gets the video through a system
 * chooser. Backend.reset runs after every test.
 */
package com.app.urbanhello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.app.urbanhello.activities.AuthenticationActivity;
import com.app.urbanhello.activities.IntroActivity;
import com.app.urbanhello.activities.main.MainActivity;
import com.app.urbanhello.utils.HelperMethods;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Builds the launch intent the way a home screen would, so IntroActivity starts as the app's
     * entry point rather than through a bare component intent.
     */
    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @After
    public void tearDown() {
        Backend.reset();
    }

    @Test
    public void storedSessionGoesStraightToTheMainScreen() throws Exception {
        String email = Backend.newEmail();
        Backend.createUser(email, "secret1", null);
        // The token is stored before launch, so the activity already finds a saved session while
        // it is being created.
        HelperMethods.storeToken(RuntimeEnvironment.getApplication(), ParseUser.logIn(email, "secret1"));
        IntroActivity activity = Backend.launch(IntroActivity.class, launcher());

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Forwarding also has to finish the intro, so that back does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoOnAPhoneWithNoAppForWebLinksOpensTheSystemChooser() throws Exception {
        // Registers only a chooser activity and turns on activity checking, so an intent that no
        // registered activity resolves cannot be started; the video link can therefore only open
        // if the click wraps it in ACTION_CHOOSER.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter chooses = new IntentFilter(Intent.ACTION_CHOOSER);
        chooses.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, chooses);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntroActivity activity = Backend.launch(IntroActivity.class, launcher());

        activity.findViewById(R.id.btn_video).performClick();
        // Runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, shown.getAction());
        // The chooser carries the real link as its EXTRA_INTENT, so the link is checked there.
        assertTrue(((Intent) shown.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString().contains("youtube"));
    }

    @Test
    public void newUserSeesTheSlidesAndReachesLoginAndLinks() {
        IntroActivity activity = Backend.launch(IntroActivity.class, launcher());
        ViewPager pager = activity.findViewById(R.id.pager);
        // Eight pages, so position 7, used below, is the last slide.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.remi), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        View video = activity.findViewById(R.id.btn_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertTrue(watch.getData().toString().contains("youtube"));

        activity.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AuthenticationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View done = activity.findViewById(R.id.btn_done);
        // The done button stays hidden until the pager reaches the last slide; it shows only after
        // setCurrentItem(7) and an idle.
        assertEquals(View.INVISIBLE, done.getVisibility());
        pager.setCurrentItem(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // Done opens the shop link as a plain view intent, not through a chooser.
        assertEquals(activity.getString(R.string.link_urban_hello_shop), shop.getData().toString());
    }
}

package mpp.wemoOnDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import mpp.stubs.ShadowGoogleApiAvailability;
import mpp.stubs.ShadowGoogleAuthUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class MainActivityTest {
    @Test
    public void launcherShowsMenuLogAndAsksForAutomationManager() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.info));
        ListView list = activity.findViewById(R.id.listView);
        assertTrue(list.getAdapter().getCount() > 0);
        assertEquals("AutomationManager Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}

/*
 * Robolectric tests of two library pieces: EmailUncaughtException's handling of a crash and
 * MppButton's display of device states and its reports of changes. Each test drives the piece
 * directly and checks its visible effects.
 */
package mpp.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mpp.common.R;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    @Test
    public void uncaughtExceptionIsLoggedMailedAndPassedOn() {
        Application app = RuntimeEnvironment.getApplication();
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("cause"));
        new EmailUncaughtException(app).uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, passedOn[0]);
        assertTrue(java.util.Arrays.stream(UserLog.getLogRecords()).anyMatch(record -> record.getType() == UserLog.Type.error
                && record.event.startsWith("Uncaught Exception!: java.lang.RuntimeException: boom")));
        assertTrue(new File(app.getExternalCacheDir(), "mpp_user.log").exists());
        // The alarm's PendingIntent holds a chooser intent, and the chooser's EXTRA_INTENT is the
        // send intent whose subject and attachment are checked.
        Intent chooser = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("java.lang.RuntimeException: boom"));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void mppButtonShowsItsStateAndReportsChanges() {
        MppButton button = (MppButton) LayoutInflater.from(Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class)
                .setup().get()).inflate(mpp.wemoOnDrive.R.layout.mpp_button, null);
        List<Boolean> changes = new ArrayList<>();
        button.setOnCheckedChangeListener((b, checked) -> changes.add(checked));
        SwitchCompat toggle = button.findViewById(R.id.toggleButton);

        // Only two changes may reach the listener, true from the rocker's on click and false from
        // unchecking the toggle, so setState(on) and setState(standby) must change the toggle
        // without reporting.
        button.setState(null);
        assertEquals(View.VISIBLE, button.findViewById(R.id.rockerButton).getVisibility());
        assertEquals(View.GONE, toggle.getVisibility());
        button.findViewById(R.id.rockerOnButton).performClick();
        button.setState(DeviceState.busy);
        assertEquals(View.VISIBLE, button.findViewById(R.id.busy).getVisibility());
        button.setState(DeviceState.error);
        assertEquals(View.GONE, button.findViewById(R.id.busy).getVisibility());
        assertEquals(View.GONE, toggle.getVisibility());
        button.setState(DeviceState.on);
        assertTrue(toggle.isChecked() && toggle.getVisibility() == View.VISIBLE);
        toggle.setChecked(false);
        button.setState(DeviceState.standby);
        assertFalse(toggle.isChecked());
        assertEquals(List.of(true, false), changes);
    }
}

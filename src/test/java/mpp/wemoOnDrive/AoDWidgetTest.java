/*
 * Checks the home-screen widget through the service's life: placing it starts DriveWatcherService
 * with CHECK_STATUS, with the service running it shows "Error" and a tap on its root opens
 * MainActivity, and after the service is destroyed it shows "Stopped".
 */
package mpp.wemoOnDrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class AoDWidgetTest extends AppTest {
    @Test
    public void widgetShowsTheServiceStateOpensTheAppAndStartsTheService() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AoDWidget.class, R.layout.aod_widget);
        Intent started = nextStartedService();
        assertEquals(DriveWatcherService.CHECK_STATUS, started.getAction());
        assertEquals(DriveWatcherService.class.getName(), started.getComponent().getClassName());

        launchRunningService();
        // The widget's view is fetched again after each service change, since the view fetched
        // earlier does not show later updates.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("Error", ((TextView) widget.findViewById(R.id.statusText)).getText().toString());
        widget.findViewById(R.id.widgetRoot).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        serviceController.destroy();
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("Stopped", ((TextView) widget.findViewById(R.id.statusText)).getText().toString());
    }
}

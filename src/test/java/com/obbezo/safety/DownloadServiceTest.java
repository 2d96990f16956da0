package com.obbezo.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notes =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private String shownText() {
        return notes.getNotification(DownloadService.NOTE_ID).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test public void statusNotificationStartsUpdatesInPlaceAndEnds() {
        ServiceController<DownloadService> c = Robolectric.buildService(DownloadService.class,
                new Intent(app, DownloadService.class).putExtra("text", "تنزيل 1 من 3")).create().startCommand(0, 1);
        assertTrue(DownloadService.active);
        assertEquals("تنزيل 1 من 3", shownText());
        DownloadService.update(app, "تنزيل 2 من 3");
        assertEquals("تنزيل 2 من 3", shownText());
        assertEquals(1, notes.size());
        c.destroy();
        assertFalse(DownloadService.active);

        Robolectric.buildService(DownloadService.class).create().startCommand(0, 2);
        assertEquals("جاري تنزيل البيانات من المركز", shownText());
    }

    @Test public void tappingTheNotificationOpensMainActivity() throws Exception {
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        notes.getNotification(DownloadService.NOTE_ID).contentIntent.send();
        Intent opened = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}

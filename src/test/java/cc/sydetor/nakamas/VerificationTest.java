/*
 * Tests of the alarm-driven check in `Verification`. They cover the alarm set by
 * `reglerVerification`, the count notification and job 31, the wifi-only rule on mobile data, and
 * the invitation to the new store. `catalogue` writes entries to a temporary JSON file and returns
 * its file: URL, which `MiseAJourAutoTest` also uses. `tache31` polls because job 31 is scheduled
 * from a worker thread.
 */
package cc.sydetor.nakamas;

import static cc.sydetor.nakamas.AideTest.installe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The periodic check that the alarm starts, and the bridge to the new store. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarmes = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    /** A catalogue file holding these entries; its file: URL. */
    static String catalogue(String entrees) throws Exception {
        final File fichier = File.createTempFile("catalogue", ".json");
        try (FileOutputStream sortie = new FileOutputStream(fichier)) {
            // The brackets turn comma-separated objects into the JSON array that `misesAJour`
            // parses.
            sortie.write(("[" + entrees + "]").getBytes("UTF-8"));
        }
        return fichier.toURI().toString();
    }

    /** Waits at most that long for the job 31 that the check schedules off the main thread. */
    static boolean tache31(long millis) throws Exception {
        final JobScheduler taches = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Polls every 20 ms and returns true as soon as job 31 is pending, or false when time runs
        // out. A short wait such as 500 ms then stands as evidence that no job came.
        for (long fin = System.currentTimeMillis() + millis; System.currentTimeMillis() < fin; Thread.sleep(20)) {
            if (taches.getPendingJob(31) != null) {
                return true;
            }
        }
        return false;
    }

    private void sonner() throws Exception {
        // Sends the alarm's PendingIntent and runs the main looper so `onReceive` executes. Its
        // worker thread may still be busy afterwards.
        alarmes.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signaleLesMisesAJour() throws Exception {
        // Notes at 3 against 4 is an update. Radio at 5 against 5 is not, since the check is
        // strictly less than. Absent is not installed, so its state is null and it is skipped.
        // That leaves one update.
        installe("org.exemple.notes", 3);
        installe("org.exemple.radio", 5);
        Aide.reglerVerification(app, catalogue("{\"id\": \"org.exemple.notes\", \"nom\": \"Notes\", \"code\": 4},"
                + "{\"id\": \"org.exemple.radio\", \"nom\": \"Radio\", \"code\": 5},"
                + "{\"id\": \"org.exemple.absent\", \"nom\": \"Absent\", \"code\": 9}"), 24, true, false, true);
        // 24 hours give 24 × 3,600,000 = 86,400,000 ms.
        assertEquals(24 * 3_600_000L, alarmes.peekNextScheduledAlarm().getIntervalMs());

        sonner();
        assertTrue(tache31(10_000));
        final Notification avis = notifications.getNotification(1);
        assertEquals("1 mise à jour disponible", avis.extras.getString(Notification.EXTRA_TITLE));
        // With a single update the text is just the one name, with no comma.
        assertEquals("Notes", avis.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void wifiSeulSurDonneesMobiles() throws Exception {
        installe("org.exemple.notes", 3);
        // The settings turn on wifi-only. Since the default test network counts as mobile data,
        // `onReceive` returns before its thread starts, so neither job 31 nor notification 1
        // appears.
        Aide.reglerVerification(app, catalogue("{\"id\": \"org.exemple.notes\", \"code\": 4}"), 6, true, true, true);
        sonner();
        assertFalse(tache31(500));
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void passerelleVersLaNouvelleNakamas() throws Exception {
        // With an empty catalogue address the check stops after the store step, so only
        // notification 3 can appear.
        Aide.programmerVerification(app, "");
        sonner();
        assertNotNull(notifications.getNotification(3));
        // At most one invitation every three days.
        app.getSystemService(NotificationManager.class).cancel(3);
        sonner();
        assertNull(notifications.getNotification(3));

        // Once the new store is installed, the next alarm stops the background work, and no alarm
        // stays scheduled.
        installe(Aide.NOUVEAU, 1);
        sonner();
        assertNull(alarmes.peekNextScheduledAlarm());
    }
}

/*
 * Drives `Aide.installer` and `installerFichier` against Robolectric's PackageInstaller and plays
 * the system's reply by sending the session's own PendingIntent with a chosen status. The
 * foreground test walks the result slot read by `Aide.lireResultat` through success, confirmation
 * and failure. The background test checks the notification, the deletion of the apk and that the
 * foreground slot is left alone. `apk` is shared with `MiseAJourAutoTest`.
 */
package cc.sydetor.nakamas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An install through PackageInstaller, whose status comes back to the interface. */
@RunWith(RobolectricTestRunner.class)
public class ResultatInstallationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static File apk(String contenu) throws Exception {
        // Each call makes a new temporary file holding the given text in UTF-8.
        final File fichier = File.createTempFile("notes", ".apk");
        try (FileOutputStream sortie = new FileOutputStream(fichier)) {
            sortie.write(contenu.getBytes("UTF-8"));
        }
        return fichier;
    }

    /** Android's answer to the last session: its PendingIntent, filled in with the status. */
    private void statut(int statut, Intent extra) throws Exception {
        final List<PackageInstaller.SessionInfo> sessions =
                app.getPackageManager().getPackageInstaller().getAllSessions();
        // The request code is the last session's id, with the receiver class and the ".RESULTAT"
        // action. `FLAG_NO_CREATE` only finds an existing PendingIntent, so this needs the
        // installer to have made one; otherwise `getBroadcast` returns null. `FLAG_MUTABLE` lets
        // the status, the message "refusé" and `EXTRA_INTENT` be filled in.
        PendingIntent.getBroadcast(app, sessions.get(sessions.size() - 1).getSessionId(),
                new Intent(app, ResultatInstallation.class).setAction(app.getPackageName() + ".RESULTAT"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, statut)
                        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "refusé")
                        .putExtra(Intent.EXTRA_INTENT, extra));
        // Running the main looper delivers the broadcast to `onReceive` before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installeAuPremierPlan() throws Exception {
        final Activity activite = Robolectric.buildActivity(Activity.class).setup().get();
        // The test app starts without leave to install unknown apps, and the settings screen it
        // opens is `ACTION_MANAGE_UNKNOWN_APP_SOURCES`.
        assertFalse(Aide.peutInstaller(app));
        Aide.ouvrirReglageInstallation(activite);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activite).getNextStartedActivity().getAction());

        final String fichier = apk("apk").getPath();
        // An empty reason means the session was opened.
        assertEquals("", Aide.installer(app, fichier, "org.exemple.notes", "Notes", ""));
        statut(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("ok", Aide.lireResultat());
        // Reading the slot empties it, so a second read gives null.
        assertNull(Aide.lireResultat());

        final Intent demande = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Aide.installer(app, fichier, "org.exemple.notes", "Notes", "");
        statut(PackageInstaller.STATUS_PENDING_USER_ACTION, demande);
        assertEquals("confirmation", Aide.lireResultat());
        // `confirmer` starts the stored confirmation once. The second call returns false because
        // the slot is used up.
        assertTrue(Aide.confirmer(activite));
        assertEquals(demande.getAction(), shadowOf(activite).getNextStartedActivity().getAction());
        assertFalse(Aide.confirmer(activite));

        Aide.installer(app, fichier, "org.exemple.notes", "Notes", "");
        statut(PackageInstaller.STATUS_FAILURE_CONFLICT, null);
        // The receiver built "échec 5 : refusé" here, which contains the message.
        assertTrue(Aide.lireResultat().contains("refusé"));
        // A foreground failure keeps the apk.
        assertTrue(new File(fichier).exists());

        // A path with no file gives a reason that is neither empty nor "ok".
        final String motif = Aide.installer(app, "/absent.apk", "org.exemple.notes", "Notes", "");
        assertNotEquals("", motif);
        assertNotEquals("ok", motif);
    }

    @Test
    public void installeEnArrierePlan() throws Exception {
        // Seeding the slot proves the background path leaves it untouched.
        Aide.poserResultat("précédent", null);
        final File fichier = apk("apk");
        assertEquals("", Aide.installerFichier(app, fichier.getPath(), "org.exemple.notes", "Notes", "",
                true, "1.2", "412 Ko"));
        statut(PackageInstaller.STATUS_SUCCESS, null);

        // The test expects the background success notice under notification id 2, with the app
        // name in the title and the version in the text.
        final Notification avis = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertTrue(avis.extras.getString(Notification.EXTRA_TITLE).contains("Notes"));
        assertTrue(avis.extras.getString(Notification.EXTRA_TEXT).contains("1.2"));
        // The receiver deleted the apk once the status was final.
        assertFalse(fichier.exists());
        assertEquals("précédent", Aide.lireResultat());
    }
}

/*
 * End-to-end runs of job 31 on a one-entry catalogue. Notes is installed at code 3, and the
 * catalogue offers code 4 through a local apk whose content is "apk". `lancer` schedules the job,
 * starts the service, waits for `jobFinished` and returns the installer sessions it opened. The
 * two tests differ only in the hash the catalogue gives.
 */
package cc.sydetor.nakamas;

import static cc.sydetor.nakamas.AideTest.installe;
import static cc.sydetor.nakamas.AideTest.sha256;
import static cc.sydetor.nakamas.ResultatInstallationTest.apk;
import static cc.sydetor.nakamas.VerificationTest.catalogue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 31 downloads the update, checks its SHA-256 and installs it in the background. */
@RunWith(RobolectricTestRunner.class)
public class MiseAJourAutoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Schedules job 31 as the interface does, runs it, and gives the sessions it opened. */
    private List<PackageInstaller.SessionInfo> lancer(String sha) throws Exception {
        // Code 3 is below the catalogue's 4, so `misesAJour` keeps the entry.
        installe("org.exemple.notes", 3);
        final File fichier = apk("apk");
        // The apk address is a file: URI, so the download goes through `URL.openStream` without
        // any network.
        Aide.programmerVerification(app, catalogue("{\"id\": \"org.exemple.notes\", \"nom\": \"Notes\", \"code\": 4,"
                + "\"version\": \"1.2\", \"apk\": \"" + fichier.toURI() + "\", \"sha256\": \"" + sha + "\"}"));
        Aide.programmerAutoTest(app);
        // The job must be pending under id 31 and point at `MiseAJourAuto` before it is run by
        // hand.
        assertEquals(MiseAJourAuto.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(31).getService().getClassName());

        final MiseAJourAuto tache = Robolectric.setupService(MiseAJourAuto.class);
        // Null parameters are enough here, because the shown `onStartJob` only passes them on to
        // `jobFinished`.
        assertTrue(tache.onStartJob(null));
        // The work runs on its own thread, so the loop polls every 20 ms for up to 10 s. The
        // assert after it fails if that time ran out.
        for (long fin = System.currentTimeMillis() + 10_000;
                !shadowOf(tache).getIsJobFinished() && System.currentTimeMillis() < fin; ) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(tache).getIsJobFinished());
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    @Test
    public void installeLaMiseAJourVerifiee() throws Exception {
        // The hash of the bytes "apk" matches the file, so exactly one session opens, for notes.
        final List<PackageInstaller.SessionInfo> sessions = lancer(sha256("apk".getBytes("UTF-8")));
        assertEquals(1, sessions.size());
        assertEquals("org.exemple.notes", sessions.get(0).getAppPackageName());
    }

    @Test
    public void ecarteUnApkAltere() throws Exception {
        // With the wrong hash the file is deleted before any install, so no session exists.
        assertTrue(lancer(sha256("autre".getBytes("UTF-8"))).isEmpty());
    }
}

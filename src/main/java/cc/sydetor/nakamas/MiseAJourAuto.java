/*
 * Runs background updates as job 31. `programmer` schedules the job with a network constraint, and
 * `onStartJob` moves the work to a new thread. `mettreAJour` takes the entries that
 * `Verification.misesAJour` reports as newer than the installed packages. For each one it
 * downloads the chosen apk into the cache directory as `<id>.apk`, compares the SHA-256 of the
 * download with the catalogue's, and hands the file to `Aide.installerFichier` in background mode.
 * The file is deleted when the hash differs, the installer refuses it, or any step throws.
 */
package cc.sydetor.nakamas;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Tâche 31 : télécharge et installe en arrière-plan les mises à jour trouvées au catalogue.
 */
public final class MiseAJourAuto extends JobService {

    /** Programme la tâche 31 : réseau non facturé si wifi, sinon n'importe quel réseau. */
    static void programmer(Context contexte, boolean wifi) {
        final JobScheduler planificateur =
                (JobScheduler) contexte.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // `getSystemService` can return null; in that case nothing is scheduled and the call
        // returns without a sign.
        if (planificateur == null) {
            return;
        }
        // The id 31 is fixed, so scheduling again replaces any pending job 31 instead of adding a
        // second one. With wifi true the job waits for an unmetered network; otherwise any
        // connected network will do.
        planificateur.schedule(new JobInfo.Builder(31, new ComponentName(contexte, MiseAJourAuto.class))
                .setRequiredNetworkType(wifi ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    @Override
    public boolean onStartJob(final JobParameters parametres) {
        // The download and install work stays off the thread that calls `onStartJob`. Returning
        // true tells the system the job is still running until `jobFinished` is called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mettreAJour(MiseAJourAuto.this);
                } catch (Exception illisible) {
                    Log.w(Aide.ETIQUETTE, "catalogue illisible", illisible);
                } finally {
                    // The finally block reports completion whether or not the catalogue was read.
                    // The false means the system does not reschedule a failed run.
                    jobFinished(parametres, false);
                }
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parametres) {
        // A job stopped early by the system is not rescheduled. The worker thread is left running.
        return false;
    }

    /** Télécharge, vérifie et pose chaque mise à jour ; l'échec de l'une n'arrête pas les autres. */
    static void mettreAJour(Context contexte) throws Exception {
        for (JSONObject entree : Verification.misesAJour(contexte)) {
            final String id = entree.optString("id");
            // [url, sha256, taille, ...]: the zst variants are not used here.
            final String[] apk = Aide.choisirApk(entree);
            // There is one cache file per package id, so a later run for the same id overwrites
            // the earlier download.
            final File fichier = new File(contexte.getCacheDir(), id + ".apk");
            // This try catches failures per entry, such as a network error, a non-numeric size or
            // an installer exception. A bad entry therefore never stops the loop.
            try {
                final String empreinte;
                // The stream is closed before the hash is compared and before the installer reads
                // the file.
                try (OutputStream sortie = new FileOutputStream(fichier)) {
                    empreinte = Verification.telecharger(apk[0], sortie);
                }
                // An empty catalogue hash skips the check. The comparison ignores case, so "AB12…"
                // in the catalogue matches a computed "ab12…".
                if (!apk[1].isEmpty() && !apk[1].equalsIgnoreCase(empreinte)) {
                    Log.w(Aide.ETIQUETTE, "mise à jour de " + id + " : SHA-256 différent, ignorée");
                    fichier.delete();
                    continue;
                }
                // A non-empty `motif` is a refusal reason. An empty one means the session was
                // handed over, and the file is kept for the install.
                final String motif = Aide.installerFichier(contexte, fichier.getPath(), id,
                        entree.optString("nom"), "", true, entree.optString("version"),
                        Aide.poidsLisible(Long.parseLong(apk[2])));
                if (!motif.isEmpty()) {
                    Log.w(Aide.ETIQUETTE, "mise à jour de " + id + " refusée : " + motif);
                    fichier.delete();
                }
            } catch (Exception echec) {
                Log.w(Aide.ETIQUETTE, "mise à jour de " + id + " : échec", echec);
                fichier.delete();
            }
        }
    }
}

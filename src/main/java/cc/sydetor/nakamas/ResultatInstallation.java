/*
 * Receives the status broadcast of a PackageInstaller session and splits on the "fond" extra.
 * Foreground installs leave a short state through `Aide.poserResultat`, which the interface reads
 * with `Aide.lireResultat`. Background updates are logged and, if notifications are on, announced
 * on success. Their apk is deleted once the status is final.
 */
package cc.sydetor.nakamas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * Reçoit l'état d'une session de PackageInstaller ouverte par Aide.installerFichier.
 */
public final class ResultatInstallation extends BroadcastReceiver {

    @Override
    public void onReceive(Context contexte, Intent intention) {
        // A missing status reads as `STATUS_FAILURE`, so an incomplete intent counts as a failure.
        final int statut = intention.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        final String message = intention.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        final String nom = intention.getStringExtra("nom");
        if (!intention.getBooleanExtra("fond", false)) {
            // Premier plan : l'interface lit l'état avec Aide.lireResultat().
            if (statut == PackageInstaller.STATUS_SUCCESS) {
                Aide.poserResultat("ok", null);
            } else if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // `EXTRA_INTENT` carries the system's confirmation screen, which is stored here so
                // the interface can start it later.
                Aide.poserResultat("confirmation", intention.getParcelableExtra(Intent.EXTRA_INTENT));
            } else {
                // With status 5 and message "refusé" this stores "échec 5 : refusé". Without a
                // message it stores only "échec 5".
                Aide.poserResultat("échec " + statut + (message == null ? "" : " : " + message), null);
            }
            // The foreground path never deletes the apk, so a failed install can be retried from
            // the same file.
            return;
        }
        // Arrière-plan : le résultat au premier plan reste tel quel.
        if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Log.i(Aide.ETIQUETTE, "mise à jour de " + nom + " : confirmation demandée");
            // A pending confirmation is not final: the apk is kept and no notification is shown.
            return;
        }
        if (statut == PackageInstaller.STATUS_SUCCESS) {
            Log.i(Aide.ETIQUETTE, "mise à jour de " + nom + " installée");
            // Notifications count as on when the preference has never been written.
            if (contexte.getSharedPreferences(Aide.PREFS, Context.MODE_PRIVATE)
                    .getBoolean(Aide.CLE_NOTIFICATIONS, true)) {
                final String poids = intention.getStringExtra("poids");
                // With version "1.2" and poids "412 Ko" the text reads "Version 1.2 installée (412
                // Ko).". An empty or missing poids drops the parenthesis.
                Aide.notifierTexte(contexte, Aide.NOTIF_INSTALLEE, nom + " est à jour",
                        "Version " + intention.getStringExtra("version") + " installée"
                                + (TextUtils.isEmpty(poids) ? "" : " (" + poids + ")") + ".");
            }
        } else {
            Log.w(Aide.ETIQUETTE, "mise à jour de " + nom + " : échec " + statut + " " + message);
        }
        // L'état est définitif : l'apk téléchargé ne sert plus.
        final String fichier = intention.getStringExtra("fichier");
        // Without a "fichier" extra nothing is deleted.
        if (fichier != null) {
            new File(fichier).delete();
        }
    }
}

package cc.sydetor.nakamas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vérification périodique, lancée par le réveil que pose Aide.programmer :
 * passerelle vers la nouvelle Nakamas, puis recherche des mises à jour au catalogue.
 */
public final class Verification extends BroadcastReceiver {

    @Override
    public void onReceive(final Context contexte, Intent intention) {
        if (Aide.estPasserelle(contexte)) {
            if (Aide.nouvelleInstallee(contexte)) {
                Aide.arreterArrierePlan(contexte);
                return;
            }
            Aide.notifierPasserelle(contexte, false);
        }
        final SharedPreferences prefs = contexte.getSharedPreferences(Aide.PREFS, Context.MODE_PRIVATE);
        final boolean wifi = prefs.getBoolean(Aide.CLE_WIFI, false);
        if (prefs.getString(Aide.CLE_CATALOGUE, "").isEmpty()
                || wifi && Aide.surDonneesMobiles(contexte)) {
            return;
        }
        // The catalogue is read off the main thread; the broadcast stays alive until finish().
        final PendingResult attente = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<JSONObject> maj = misesAJour(contexte);
                    if (maj.isEmpty()) {
                        return;
                    }
                    if (prefs.getBoolean(Aide.CLE_NOTIFICATIONS, true)) {
                        final StringBuilder noms = new StringBuilder();
                        for (JSONObject entree : maj) {
                            noms.append(noms.length() == 0 ? "" : ", ").append(entree.optString("nom"));
                        }
                        Aide.notifier(contexte, maj.size() == 1 ? "1 mise à jour disponible"
                                : maj.size() + " mises à jour disponibles", noms.toString());
                    }
                    if (prefs.getBoolean(Aide.CLE_AUTO, true)) {
                        MiseAJourAuto.programmer(contexte, wifi);
                    }
                } catch (Exception illisible) {
                    Log.w(Aide.ETIQUETTE, "catalogue illisible", illisible);
                } finally {
                    attente.finish();
                }
            }
        }).start();
    }

    /**
     * Les entrées du catalogue enregistré qui mettent à jour un paquet installé,
     * hors celle de l'autre store. Réseau : jamais sur le fil principal.
     */
    static List<JSONObject> misesAJour(Context contexte) throws Exception {
        final ByteArrayOutputStream lu = new ByteArrayOutputStream();
        telecharger(contexte.getSharedPreferences(Aide.PREFS, Context.MODE_PRIVATE)
                .getString(Aide.CLE_CATALOGUE, ""), lu);
        final JSONArray catalogue = new JSONArray(lu.toString("UTF-8"));
        final List<JSONObject> maj = new ArrayList<>();
        for (int i = 0; i < catalogue.length(); i++) {
            final JSONObject entree = catalogue.optJSONObject(i);
            if (entree == null || entree.optString("id").equals(Aide.autreStore(contexte))) {
                continue;
            }
            // etatPaquet starts with the installed versionCode, up to the first '|'.
            final String etat = Aide.etatPaquet(contexte, entree.optString("id"));
            if (etat != null && Long.parseLong(etat.substring(0, etat.indexOf('|')))
                    < entree.optLong("code")) {
                maj.add(entree);
            }
        }
        return maj;
    }

    /** Copie le contenu de l'adresse dans le flux ; renvoie son empreinte SHA-256 en hexadécimal. */
    static String telecharger(String adresse, OutputStream sortie) throws Exception {
        final MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream flux = new DigestInputStream(new URL(adresse).openStream(), sha)) {
            Aide.copier(flux, sortie);
        }
        return Aide.hex(sha.digest());
    }
}

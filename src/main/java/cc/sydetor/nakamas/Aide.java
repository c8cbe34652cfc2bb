package cc.sydetor.nakamas;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accès aux API Android pour l'interface : paquets, installation,
 * notifications et vérification périodique.
 */
public final class Aide {

    /** Le paquet d'origine, qui sert de passerelle. */
    static final String ANCIEN = "cc.sydetor.nakamas";
    /** Le paquet de la nouvelle Nakamas. */
    static final String NOUVEAU = "cc.nakamas.store";

    /** Étiquette des messages logcat. */
    static final String ETIQUETTE = "nakamas";

    /** Notification de mise à jour disponible. */
    static final int NOTIF_MAJ = 1;
    /** Notification de mise à jour installée en arrière-plan. */
    static final int NOTIF_INSTALLEE = 2;
    /** Canal des notifications de mise à jour. */
    static final String CANAL = "maj";

    /** Réglages persistés (SharedPreferences). */
    static final String PREFS = "nakamas";
    static final String CLE_CATALOGUE = "catalogue";
    static final String CLE_HEURES = "heures";
    static final String CLE_NOTIFICATIONS = "notifications";
    static final String CLE_WIFI = "wifi_seul";
    static final String CLE_AUTO = "auto";

    /* Dernier résultat d'installation et intention de confirmation en attente. */
    private static final Object VERROU = new Object();
    private static String resultat = null;
    private static Intent confirmation = null;

    /**
     * Only static helpers; no instances are created.
     */
    private Aide() {}

    /** Le paquet tel qu'installé auprès d'Android. */
    public static String paquet(Context contexte) {
        return contexte.getPackageName();
    }

    /** Vrai sous l'ancien identifiant de paquet. */
    static boolean estPasserelle(Context contexte) {
        return ANCIEN.equals(contexte.getPackageName());
    }

    /** L'autre store, celui que cet appareil ne porte pas. */
    static String autreStore(Context contexte) {
        return estPasserelle(contexte) ? NOUVEAU : ANCIEN;
    }

    /** Vrai si la nouvelle Nakamas est installée. */
    static boolean nouvelleInstallee(Context contexte) {
        try {
            // Flags 0 is enough, since only the presence of the package matters here.
            contexte.getPackageManager().getPackageInfo(NOUVEAU, 0);
            return true;
        } catch (PackageManager.NameNotFoundException absent) {
            return false;
        }
    }

    /** Version de l'API Android. */
    public static int versionAndroid() {
        return Build.VERSION.SDK_INT;
    }

    /** Vrai si Nakamas peut retirer les paquets sans demander chaque fois. */
    public static boolean retraitDirect(Context contexte) {
        return contexte.checkSelfPermission(Manifest.permission.REQUEST_DELETE_PACKAGES)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Retrait d'un paquet précis : direct si l'appareil le permet. */
    public static void retirer(Activity activite, final String paquet) {
        // With the permission the uninstall dialog opens directly; otherwise the app info screen
        // is opened.
        final Intent intention = retraitDirect(activite)
                ? new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + paquet))
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + paquet));
        lancer(activite, intention,
                "retrait de " + paquet + (retraitDirect(activite) ? "" : " (écran d'infos de l'appli)"));
    }

    /** Arrête la vérification périodique, la tâche 31 et la notification de passerelle. */
    public static void arreterArrierePlan(Context contexte) {
        final AlarmManager alarmes = (AlarmManager) contexte.getSystemService(Context.ALARM_SERVICE);
        // Each service may be missing, so each cancellation is skipped independently. Cancelling
        // something that was never scheduled has no effect.
        if (alarmes != null) {
            alarmes.cancel(intentionVerification(contexte));
        }
        final JobScheduler planificateur =
                (JobScheduler) contexte.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (planificateur != null) {
            planificateur.cancel(31);
        }
        final NotificationManager notifications =
                (NotificationManager) contexte.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifications != null) {
            notifications.cancel(NOTIF_PASSERELLE);
        }
        Log.i(ETIQUETTE, "passerelle : arrière-plan arrêté, la nouvelle Nakamas est installée");
    }

    /** Date du dernier avis de passerelle et identifiant de sa notification. */
    static final String CLE_PASSERELLE_NOTIF = "passerelle_notifiee";
    static final int NOTIF_PASSERELLE = 3;

    /**
     * Sur l'ancien paquet, invite à installer la nouvelle Nakamas ;
     * au plus tous les trois jours, sauf si forcé.
     */
    static void notifierPasserelle(Context contexte, boolean force) {
        // Only the old package shows this invitation, and only while the new one is absent.
        if (!estPasserelle(contexte)) {
            return;
        }
        if (nouvelleInstallee(contexte)) {
            return;
        }
        final SharedPreferences prefs = contexte.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final long maintenant = System.currentTimeMillis();
        if (!force) {
            // Notifications count as enabled until the setting has been saved.
            if (!prefs.getBoolean(CLE_NOTIFICATIONS, true)) {
                return;
            }
            // Three days is 259,200,000 ms. Since the stored time defaults to 0, the first call
            // always passes this test.
            if (maintenant - prefs.getLong(CLE_PASSERELLE_NOTIF, 0) < 3L * 24 * 3600 * 1000) {
                return;
            }
        }
        // The time is recorded before posting, so a notification refused by the system still
        // starts a new three-day wait.
        prefs.edit().putLong(CLE_PASSERELLE_NOTIF, maintenant).apply();
        notifierTexte(contexte, NOTIF_PASSERELLE, "Nakamas fait peau neuve",
                "Installez la nouvelle version pour continuer à recevoir vos mises à jour. "
                        + "Touchez ici, puis « Installer la nouvelle Nakamas ».");
    }

    /**
     * État d'un paquet : "versionCode|versionName|certSHA256",
     * ou null s'il n'est pas installé.
     */
    public static String etatPaquet(Context contexte, String id) {
        final PackageManager pm = contexte.getPackageManager();
        try {
            final PackageInfo pi;
            if (Build.VERSION.SDK_INT >= 28) {
                pi = pm.getPackageInfo(id, PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
                pi = pm.getPackageInfo(id, PackageManager.GET_SIGNATURES);
            }
            final long code = Build.VERSION.SDK_INT >= 28
                    ? pi.getLongVersionCode() : pi.versionCode;
            // A null versionName becomes "", so the string always has two '|' separators. Code 42
            // with name "1.3" gives "42|1.3|" followed by 64 hex characters, or by nothing when
            // the certificate is unreadable.
            return code + "|" + (pi.versionName == null ? "" : pi.versionName)
                    + "|" + certificat(pi);
        } catch (PackageManager.NameNotFoundException absent) {
            return null;
        }
    }

    /** Empreinte du certificat d'un fichier apk non installé, ou "". */
    public static String certificatArchive(Context contexte, String apk) {
        final PackageInfo pi = contexte.getPackageManager()
                .getPackageArchiveInfo(apk, Build.VERSION.SDK_INT >= 28
                        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        return pi == null ? "" : certificat(pi);
    }

    /** L'identifiant de paquet lu dans un fichier apk, ou "". */
    public static String paquetArchive(Context contexte, String apk) {
        final PackageInfo pi = contexte.getPackageManager().getPackageArchiveInfo(apk, 0);
        // An unreadable archive gives "" rather than null.
        return pi != null && pi.packageName != null ? pi.packageName : "";
    }

    /** Empreinte SHA-256 du certificat de signature, ou "". */
    static String certificat(PackageInfo pi) {
        Signature[] chaine = null;
        if (Build.VERSION.SDK_INT >= 28) {
            // No signing information yields "", just as an unreadable certificate does.
            if (pi.signingInfo == null) {
                return "";
            }
            // With several signers the first content signer is kept. Otherwise the last entry of
            // the history is kept, which is the current certificate after a key rotation.
            chaine = pi.signingInfo.hasMultipleSigners()
                    ? pi.signingInfo.getApkContentsSigners()
                    : pi.signingInfo.getSigningCertificateHistory();
            if (chaine == null || chaine.length == 0) {
                chaine = null;
            } else {
                chaine = new Signature[]{pi.signingInfo.hasMultipleSigners()
                        ? chaine[0] : chaine[chaine.length - 1]};
            }
        } else if (pi.signatures != null && pi.signatures.length > 0) {
            chaine = new Signature[]{pi.signatures[0]};
        }
        if (chaine == null) {
            return "";
        }
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(chaine[0].toByteArray()));
        } catch (Exception echec) {
            return "";
        }
    }

    /** Les octets en hexadécimal minuscule. */
    static String hex(byte[] empreinte) {
        final StringBuilder hex = new StringBuilder();
        for (byte b : empreinte) {
            // Masking with 0xff stops negative bytes from sign-extending. Each byte gives two
            // hex digits, so a SHA-256 digest yields 64 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Ouvre une appli installée ; faux si elle n'a pas d'écran de lancement. */
    public static boolean ouvrir(Activity activite, String paquet) {
        final Intent intention = activite.getPackageManager().getLaunchIntentForPackage(paquet);
        if (intention == null) {
            return false;
        }
        intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lancer(activite, intention, "ouverture de " + paquet);
        // True only means a launch intent exists; the start itself may still fail later on the
        // main thread.
        return true;
    }

    /** Exécute le geste sur le fil principal. */
    static void surFilPrincipal(final Runnable geste) {
        // On the main thread the action runs immediately; from any other thread it is posted and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            geste.run();
        } else {
            new Handler(Looper.getMainLooper()).post(geste);
        }
    }

    /** Lance l'intention sur le fil principal et trace le résultat. */
    static void lancer(final Activity activite, final Intent intention, final String quoi) {
        surFilPrincipal(new Runnable() {
            @Override
            public void run() {
                // Failures are only logged. The caller has already returned and learns nothing
                // about them.
                try {
                    activite.startActivity(intention);
                    Log.i(ETIQUETTE, quoi + " : ok");
                } catch (Throwable echec) {
                    Log.w(ETIQUETTE, quoi + " : échec", echec);
                }
            }
        });
    }

    /** Ouvre l'écran d'infos de l'appli, d'où l'on peut la désinstaller. */
    public static void desinstaller(Activity activite, String paquet) {
        lancer(activite, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + paquet)),
                "infos de l'appli " + paquet);
    }

    /** Vrai si les animations du système sont désactivées. */
    public static boolean animationsReduites(Context contexte) {
        // An unset setting defaults to 1, so a missing value counts as animations enabled.
        return Settings.Global.getFloat(contexte.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    /** Chemin du dossier cache de l'appli. */
    public static String dossierCache(Context contexte) {
        return contexte.getCacheDir().getAbsolutePath();
    }

    /** Vrai si l'appli a le droit d'installer des paquets. */
    public static boolean peutInstaller(Context contexte) {
        return contexte.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Ouvre le réglage « installer des applis inconnues », ou à défaut
     * l'écran d'infos de l'appli, ou les réglages.
     */
    public static void ouvrirReglageInstallation(Activity activite) {
        Log.i(ETIQUETTE, "ouverture du réglage « installer des applis inconnues »");
        surFilPrincipal(new Runnable() {
            @Override
            public void run() {
                final Intent[] secours = new Intent[]{
                        new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activite.getPackageName())),
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activite.getPackageName())),
                        new Intent(Settings.ACTION_SETTINGS),
                };
                // The screens are tried in order from most to least specific, and the first one
                // that opens ends the search.
                for (Intent intention : secours) {
                    try {
                        activite.startActivity(intention);
                        Log.i(ETIQUETTE, "réglage ouvert : " + intention.getAction());
                        return;
                    } catch (Throwable echec) {
                        Log.w(ETIQUETTE, "échec de " + intention.getAction(), echec);
                    }
                }
                Log.e(ETIQUETTE, "aucun écran de réglage n'a pu s'ouvrir");
            }
        });
    }

    /**
     * Pose d'un fichier apk sur PackageInstaller. Renvoie "" si la session
     * part, sinon le motif de son rejet.
     */
    public static String installer(Context contexte, String fichier, String paquet, String nom, String icone) {
        // A foreground install with no version or size to pass on.
        return installerFichier(contexte, fichier, paquet, nom, icone, false, "", "");
    }

    /**
     * Installation d'un fichier apk avec nom et icône affichés par le système ;
     * le résultat arrive à ResultatInstallation. Renvoie "" si la session
     * part, sinon le motif de son rejet.
     */
    static String installerFichier(Context contexte, String fichier, String paquet, String nom,
            String icone, boolean fond, String version, String poids) {
        PackageInstaller.Session session = null;
        int idSession = -1;
        try {
            PackageInstaller installateur = contexte.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(paquet);
            // The label and icon are set only when present. An icon file that fails to decode is
            // ignored rather than failing the install.
            if (nom != null && !nom.isEmpty()) {
                params.setAppLabel(nom);
            }
            if (icone != null && !icone.isEmpty() && new File(icone).isFile()) {
                Bitmap visuel = BitmapFactory.decodeFile(icone);
                if (visuel != null) {
                    params.setAppIcon(visuel);
                }
            }
            // Before API 31 the system may still ask the user to confirm.
            if (Build.VERSION.SDK_INT >= 31) {
                /* Installation sans confirmation quand le système l'accepte. */
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            if (Build.VERSION.SDK_INT >= 34) {
                params.setRequestUpdateOwnership(true);
            }
            File apk = new File(fichier);
            idSession = installateur.createSession(params);
            session = installateur.openSession(idSession);
            // The session variable stays null until openSession has succeeded, so the catch
            // abandons only a session that was actually opened.
            // The length declared to openWrite is the file size read just above. fsync makes sure
            // the bytes are written out before the stream closes and the session commits.
            try (InputStream flux = new FileInputStream(apk);
                 OutputStream sortie = session.openWrite("base.apk", 0, apk.length())) {
                copier(flux, sortie);
                session.fsync(sortie);
            }
            // A background install leaves the previous foreground result and confirmation in
            // place.
            if (!fond) {
                /* Installation au premier plan : le résultat précédent est effacé. */
                synchronized (VERROU) {
                    resultat = null;
                    confirmation = null;
                }
            }
            Intent rappel = new Intent(contexte, ResultatInstallation.class)
                    .setAction(contexte.getPackageName() + ".RESULTAT")
                    .putExtra("paquet", paquet)
                    .putExtra("fond", fond)
                    /* Sans nom, l'identifiant du paquet en tient lieu. */
                    .putExtra("nom", nom != null ? nom : paquet)
                    .putExtra("version", version == null ? "" : version)
                    .putExtra("fichier", fichier)
                    .putExtra("poids", poids == null ? "" : poids);
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of a reused id. From API 31
            // the intent must be mutable, because the installer adds its status extras to it.
            PendingIntent receveur = PendingIntent.getBroadcast(contexte, idSession, rappel,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            session.commit(receveur.getIntentSender());
            session.close();
            return "";
        } catch (Exception echec) {
            if (session != null) {
                session.abandon();
            }
            // toString includes the exception class name, so a failure never returns the "" that
            // signals success.
            return echec.toString();
        }
    }

    /** Copie tout le flux dans la sortie. */
    static void copier(InputStream flux, OutputStream sortie) throws IOException {
        byte[] tampon = new byte[262144];
        int lus;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((lus = flux.read(tampon)) > 0) {
            sortie.write(tampon, 0, lus);
        }
    }

    /** Le résultat est arrivé : on le pose là où la prochaine lecture passera. */
    static void poserResultat(String etat, Intent rappel) {
        synchronized (VERROU) {
            Aide.resultat = etat;
            Aide.confirmation = rappel;
        }
    }

    /** Le résultat de l'installation, consommé à la lecture. */
    public static String lireResultat() {
        synchronized (VERROU) {
            // Reading consumes the result, so a second call returns null until poserResultat runs
            // again.
            String lu = resultat;
            resultat = null;
            return lu;
        }
    }

    /** Lance l'écran de confirmation en attente ; faux s'il n'y en a pas. */
    public static boolean confirmer(Activity activite) {
        final Intent rappel;
        synchronized (VERROU) {
            // The intent is taken and cleared under the lock, so one confirmation is launched at
            // most once even with concurrent callers.
            rappel = confirmation;
            confirmation = null;
        }
        if (rappel == null) {
            return false;
        }
        lancer(activite, rappel, "confirmation d'installation");
        return true;
    }

    /** Demande du droit aux notifications (Android 13 et plus). */
    public static void demanderNotifications(final Activity activite) {
        // The request is made only on API 33 and above, and only while the permission is not
        // granted. Code 7 identifies the answer in the activity's callback.
        if (Build.VERSION.SDK_INT >= 33
                && activite.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            surFilPrincipal(new Runnable() {
                @Override
                public void run() {
                    try {
                        activite.requestPermissions(
                                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
                    } catch (Throwable echec) {
                        Log.w(ETIQUETTE, "demande de notifications : échec", echec);
                    }
                }
            });
        }
    }

    /** Notifie des mises à jour trouvées. */
    static void notifier(Context contexte, String titre, String texte) {
        notifierTexte(contexte, NOTIF_MAJ, titre, texte);
    }

    /** Notification générique (même canal) sur n'importe quel identifiant. */
    static void notifierTexte(Context contexte, int id, String titre, String texte) {
        NotificationManager gestionnaire =
                (NotificationManager) contexte.getSystemService(Context.NOTIFICATION_SERVICE);
        if (gestionnaire == null) {
            return;
        }
        // Recreating an existing channel with the same id keeps the user's settings for it.
        gestionnaire.createNotificationChannel(
                new NotificationChannel(CANAL, "Mises à jour", NotificationManager.IMPORTANCE_DEFAULT));
        Intent ouverture = contexte.getPackageManager().getLaunchIntentForPackage(contexte.getPackageName());
        // Without a launch intent the notification is still posted but does nothing when touched.
        PendingIntent tap = ouverture == null ? null
                : PendingIntent.getActivity(contexte, 0, ouverture,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder note = new Notification.Builder(contexte, CANAL)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(0xFFD2232A)
                .setContentTitle(titre)
                .setContentText(texte)
                .setStyle(new Notification.BigTextStyle().bigText(texte))
                .setAutoCancel(true);
        if (tap != null) {
            note.setContentIntent(tap);
        }
        try {
            gestionnaire.notify(id, note.build());
        } catch (SecurityException refus) {
            /* Droit aux notifications refusé : on se tait. */
        }
    }

    /** Programme le contrôle périodique toutes les 6 h, avec les réglages par défaut. */
    public static void programmerVerification(Context contexte, String catalogue) {
        // The defaults are 6 h, notifications on, wifi-only off and automatic updates on.
        reglerVerification(contexte, catalogue, 6, true, false, true);
    }

    /** Enregistre les réglages périodiques puis (re)programme le réveil. */
    public static void reglerVerification(Context contexte, String catalogue, int heures,
            boolean notifications, boolean wifi, boolean auto) {
        // apply() updates the in-memory preferences at once, so programmer() below already reads
        // the new number of hours.
        contexte.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(CLE_CATALOGUE, catalogue)
                .putInt(CLE_HEURES, heures)
                .putBoolean(CLE_NOTIFICATIONS, notifications)
                .putBoolean(CLE_WIFI, wifi)
                .putBoolean(CLE_AUTO, auto)
                .apply();
        programmer(contexte);
    }

    /** Programme la mise à jour automatique à la demande. */
    public static void programmerAutoTest(Context contexte) {
        MiseAJourAuto.programmer(contexte, false);
    }

    /** Intention vers le récepteur Verification, partagée par la programmation et l'arrêt. */
    static PendingIntent intentionVerification(Context contexte) {
        // Request code 2 and the VERIFIER action must stay identical here. AlarmManager.cancel
        // only matches a PendingIntent equal to the one that was set.
        return PendingIntent.getBroadcast(contexte, 2,
                new Intent(contexte, Verification.class).setAction(contexte.getPackageName() + ".VERIFIER"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Vrai sur réseau cellulaire, ou sur réseau facturé hors wifi. */
    public static boolean surDonneesMobiles(Context contexte) {
        try {
            ConnectivityManager gestionnaire =
                    (ConnectivityManager) contexte.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (gestionnaire == null) {
                return false;
            }
            NetworkCapabilities caps =
                    gestionnaire.getNetworkCapabilities(gestionnaire.getActiveNetwork());
            if (caps == null) {
                return false;
            }
            // Cellular counts as mobile data even when unmetered. A metered network counts only if
            // it is not wifi, so metered wifi returns false.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true;
            }
            // Any error reading the network state, or having no active network, is treated as not
            // on mobile data.
            return gestionnaire.isActiveNetworkMetered()
                    && !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception echec) {
            Log.w(ETIQUETTE, "état du réseau illisible", echec);
            return false;
        }
    }

    /** Chemin de l'apk de base d'un paquet installé, ou "". */
    public static String apkInstalle(Context contexte, String paquet) {
        try {
            // Any failure, including an unknown package, gives "".
            return contexte.getPackageManager().getApplicationInfo(paquet, 0).sourceDir;
        } catch (Exception ignore) {
            return "";
        }
    }

    /** ABI préférées de l'appareil, séparées par des virgules. */
    public static String abis() {
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    /**
     * Choisit l'apk d'un paquet pour ce téléphone.
     * Renvoie [url, sha256, taille, abi, urlZst, sha256Zst, tailleZst, compression].
     *  - Multi-ABI : la variante de la meilleure ABI, dans l'ordre des SUPPORTED_ABIS.
     *  - Sinon : les champs de tête du catalogue.
     */
    static String[] choisirApk(JSONObject p) {
        JSONArray apks = p.optJSONArray("apks");
        if (apks != null) {
            // The outer loop follows SUPPORTED_ABIS, so the device's preference wins over the
            // order of the catalogue entries. Entries with no url are skipped.
            for (String abi : Build.SUPPORTED_ABIS) {
                for (int i = 0; i < apks.length(); i++) {
                    JSONObject v = apks.optJSONObject(i);
                    if (v != null && abi.equals(v.optString("abi")) && !v.optString("url").isEmpty()) {
                        return new String[]{v.optString("url"), v.optString("sha256"),
                                String.valueOf(v.optLong("taille")), abi,
                                v.optString("url_zst"), v.optString("sha256_zst"),
                                String.valueOf(v.optLong("taille_zst")), v.optString("compression")};
                    }
                }
            }
        }
        // Missing fields come back as "" from optString and "0" from optLong. The ABI slot is ""
        // here.
        return new String[]{p.optString("apk"), p.optString("sha256"), String.valueOf(p.optLong("taille")),
                "", p.optString("url_zst"), p.optString("sha256_zst"),
                String.valueOf(p.optLong("taille_zst")), p.optString("compression")};
    }

    /** Poids lisible ("412 Ko", "4,2 Mo"), "" si inconnu. */
    static String poidsLisible(long o) {
        if (o <= 0) {
            return "";
        }
        if (o < 1_000_000) {
            // Results are rounded to whole kilobytes with a floor of 1. For example, 412,345 bytes
            // gives "412 Ko" and 300 bytes gives "1 Ko". 999,600 bytes rounds to "1000 Ko".
            return Math.max(1, Math.round(o / 1000.0)) + " Ko";
        }
        // Locale.FRANCE puts a comma in the decimal, so 4,200,000 bytes gives "4,2 Mo".
        return String.format(Locale.FRANCE, "%.1f Mo", o / 1_000_000.0);
    }

    /** Marque, modèle et version d'Android de l'appareil. */
    public static String modele() {
        return Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /** Ouvre la messagerie avec l'adresse, l'objet et le corps préremplis. */
    public static void ecrire(final Activity activite, final String adresse,
                              final String objet, final String corps) {
        surFilPrincipal(new Runnable() {
            @Override
            public void run() {
                Intent intention = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + adresse));
                intention.putExtra(Intent.EXTRA_EMAIL, new String[]{adresse});
                intention.putExtra(Intent.EXTRA_SUBJECT, objet);
                intention.putExtra(Intent.EXTRA_TEXT, corps);
                intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activite.startActivity(intention);
                } catch (Throwable pasDeMessagerie) {
                    Log.w(ETIQUETTE, "aucune appli de messagerie", pasDeMessagerie);
                }
            }
        });
    }

    /** Pose la répétition selon l'intervalle choisi (1, 6 ou 24 h ; réveil inexact). */
    static void programmer(Context contexte) {
        AlarmManager gestionnaireAlarmes = (AlarmManager) contexte.getSystemService(Context.ALARM_SERVICE);
        if (gestionnaireAlarmes == null) return;
        int heures = contexte.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(CLE_HEURES, 6);
        // Any stored value other than 1 or 24 falls back to 6. For example, 6 gives an interval of
        // 21,600,000 ms.
        if (heures != 1 && heures != 24) heures = 6;
        long intervalle = heures * 3_600_000L;
        PendingIntent intention = intentionVerification(contexte);
        // The first alarm fires one interval from now, not immediately. RTC does not wake a
        // sleeping device, and calling this again replaces the previous alarm for the same
        // PendingIntent.
        gestionnaireAlarmes.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + intervalle, intervalle, intention);
    }


}

/*
 * Robolectric tests of the `Aide` helpers that the interface calls directly: package state,
 * archive reading, launching and removing apps, the notification permission, device facts and
 * mail. The static helpers `installe` and `sha256` are shared with the other test classes to fake
 * installed packages and compute expected fingerprints. Each test instance gets the shared
 * application and a freshly set-up activity.
 */
package cc.sydetor.nakamas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What the interface calls on Aide directly. */
@RunWith(RobolectricTestRunner.class)
public class AideTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activite = Robolectric.buildActivity(Activity.class).setup().get();

    /** Installs a package with that versionCode, as Android would report it. */
    static PackageInfo installe(String id, long code) {
        // The versionName is "v" plus the code, so `installe(id, 3)` reports "v3". The
        // `PackageInfo` is returned so a test can edit it and install it again.
        final PackageInfo pi = new PackageInfo();
        pi.packageName = id;
        pi.versionName = "v" + code;
        pi.setLongVersionCode(code);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        return pi;
    }

    static String sha256(byte[] octets) throws Exception {
        // Signum 1 reads the digest as a positive number. "%064x" pads to 64 lowercase hex digits,
        // so a digest starting with byte 0x0a still starts with "0a".
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(octets)));
    }

    @Test
    public void inspecteLesPaquets() throws Exception {
        final Signature ancien = new Signature(new byte[]{1, 2, 3});
        final Signature neuf = new Signature(new byte[]{4, 5, 6});
        final PackageInfo pi = installe("org.exemple.notes", 42);
        // The versionName is changed after the first install; installing again at the end of the
        // setup makes the package manager report "1.3".
        pi.versionName = "1.3";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.sourceDir = "/data/app/notes/base.apk";
        // After a key rotation the current certificate is the last of the history.
        pi.signingInfo = new SigningInfo();
        shadowOf(pi.signingInfo).setSignatures(new Signature[]{neuf});
        // The history ends with `neuf`, so the expected fingerprint is that of `neuf` and not of
        // `ancien`.
        shadowOf(pi.signingInfo).setPastSigningCertificates(new Signature[]{ancien, neuf});
        shadowOf(app.getPackageManager()).installPackage(pi);

        // The state reads versionCode|versionName|SHA-256 of the current certificate. An absent
        // package gives null here, while `apkInstalle` gives "" for it.
        assertEquals("42|1.3|" + sha256(neuf.toByteArray()), Aide.etatPaquet(app, "org.exemple.notes"));
        assertNull(Aide.etatPaquet(app, "org.exemple.absent"));
        assertEquals("/data/app/notes/base.apk", Aide.apkInstalle(app, "org.exemple.notes"));
        assertEquals("", Aide.apkInstalle(app, "org.exemple.absent"));

        // The archive at this path reports this app's own package name. Missing archives give ""
        // for both the package and the certificate.
        final String apk = new File("target/res.apk").getAbsolutePath();
        assertEquals("cc.sydetor.nakamas", Aide.paquetArchive(app, apk));
        assertEquals("", Aide.paquetArchive(app, "/absent.apk"));
        assertEquals("", Aide.certificatArchive(app, "/absent.apk"));
        // Once archive info is registered for the path, the certificate comes from that info's
        // signing data.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, pi);
        assertEquals(sha256(neuf.toByteArray()), Aide.certificatArchive(app, apk));
    }

    @Test
    public void ouvreEtRetireUneAppli() {
        final ResolveInfo lanceur = new ResolveInfo();
        lanceur.activityInfo = new ActivityInfo();
        lanceur.activityInfo.packageName = "org.exemple.notes";
        lanceur.activityInfo.name = "org.exemple.notes.Principale";
        // Only notes gets a launcher activity, so `ouvrir` on "sansecran" returns false and starts
        // nothing.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.exemple.notes"), lanceur);
        final ShadowActivity ombre = shadowOf(activite);

        assertTrue(Aide.ouvrir(activite, "org.exemple.notes"));
        assertEquals("org.exemple.notes.Principale", ombre.getNextStartedActivity().getComponent().getClassName());
        assertFalse(Aide.ouvrir(activite, "org.exemple.sansecran"));
        assertNull(ombre.getNextStartedActivity());

        // Without `REQUEST_DELETE_PACKAGES`, `retirer` opens the app details settings. After the
        // grant it sends `ACTION_DELETE` with a "package:" URI.
        Aide.retirer(activite, "org.exemple.notes");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ombre.getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.REQUEST_DELETE_PACKAGES);
        Aide.retirer(activite, "org.exemple.notes");
        final Intent retrait = ombre.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, retrait.getAction());
        assertEquals("package:org.exemple.notes", retrait.getDataString());

        // `desinstaller` still leads to the details settings even though the delete permission was
        // granted just before.
        Aide.desinstaller(activite, "org.exemple.notes");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ombre.getNextStartedActivity().getAction());
    }

    @Test
    public void demandeLeDroitAuxNotifications() {
        Aide.demanderNotifications(activite);
        final ShadowActivity.PermissionsRequest demande = shadowOf(activite).getLastRequestedPermission();
        // The permission request is expected to use request code 7.
        assertEquals(7, demande.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, demande.requestedPermissions[0]);
    }

    @Test
    public void decritLAppareil() {
        assertEquals("cc.sydetor.nakamas", Aide.paquet(app));
        // The model string ends with "(API n)", where n is the value of `versionAndroid`.
        assertTrue(Aide.modele().endsWith("(API " + Aide.versionAndroid() + ")"));
        assertEquals(app.getCacheDir().getAbsolutePath(), Aide.dossierCache(app));
        assertFalse(Aide.animationsReduites(app));
        // An animator duration scale of 0 counts as reduced animations.
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        assertTrue(Aide.animationsReduites(app));

        // Before any capabilities are set, the active network counts as mobile data. Giving it a
        // wifi transport flips the answer.
        assertTrue(Aide.surDonneesMobiles(app));
        final ConnectivityManager reseau = app.getSystemService(ConnectivityManager.class);
        final NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(reseau).setNetworkCapabilities(reseau.getActiveNetwork(), wifi);
        assertFalse(Aide.surDonneesMobiles(app));
    }

    @Test
    public void ecritAuStore() {
        Aide.ecrire(activite, "contact@exemple.org", "Objet", "Corps");
        final Intent mail = shadowOf(activite).getNextStartedActivity();
        // The mail goes out as `ACTION_SENDTO` with a "mailto:" URI, and the subject is carried in
        // `EXTRA_SUBJECT`.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@exemple.org", mail.getDataString());
        assertEquals("Objet", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}

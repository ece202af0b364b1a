package com.sellelio.tele;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calcul et déclenchement des alarmes (mode adhan ou mode rappel). Les alarmes armées sont des
 * AlarmManager.setExactAndAllowWhileIdle ; à leur déclenchement (consommé par
 * {@link AlarmeReceiver}) l'application s'ouvre.
 */
final class Alarmes {
    private Alarmes() {}

    static final String ACTION = "com.sellelio.tele.ALARME";
    private static final String PREFS = "alarmes";

    private static final long AVANCE = 2 * 60 * 1000L;     // avance de l'alarme sur l'adhan
    private static final long APRES_ADHAN = 7 * 60 * 1000L; // délai minimal du rappel après l'adhan

    // intervalle de réveil du mode rappel, et heure de début de la fenêtre du vendredi
    private static final long PAS_RAPPEL = 10L * 60 * 1000;
    private static final String HEURE_VENDREDI = "10:30";

    // adhans du jour (Fajr..Isha) et fenêtres début -> fin de chaque prière (index de la ligne)
    private static final int[] PRIERES = {0, 2, 3, 4, 5};
    private static final String[] NOMS = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
    private static final int[][] FENETRES = {{0, 1}, {2, 3}, {3, 4}, {4, 5}, {5, -1}};
    private static final int DHUHR = 2;

    /** Mode d'alarme défini au build : "adhan", "rappel", "" (aucune). */
    static String mode(Context contexte) {
        try {
            ApplicationInfo info = contexte.getPackageManager().getApplicationInfo(
                    contexte.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : info.metaData.getString("alarmes", "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Arme la prochaine alarme selon le mode de build (adhan ou rappel). */
    static void programmer(Context contexte) {
        String mode = mode(contexte);
        try {
            long maintenant = System.currentTimeMillis();
            long prochaine;
            if ("adhan".equals(mode)) {
                // l'alarme précède l'adhan de 2 min
                prochaine = prochaineAdhan(Horaires.donnees(contexte), maintenant + AVANCE);
                // The search starts at now + 2 min, so the alarm, placed 2 min before the adhan,
                // is always later than now. For example, at 12:00 a Dhuhr at 12:01 is skipped
                // because it is not after 12:02. A Dhuhr at 12:05 gives an alarm at 12:03.
                if (prochaine >= 0) prochaine -= AVANCE;
            } else if ("rappel".equals(mode)) {
                // réveil périodique, 5 s après chaque pas de 10 min
                prochaine = (maintenant / PAS_RAPPEL + 1) * PAS_RAPPEL + 5_000;
            } else {
                // With no mode, nothing is armed and the alarm chain stops here.
                return;
            }
            if (prochaine < 0) {
                Log.w(MainActivity.TAG, "aucune prière trouvée dans le calendrier");
                return;
            }
            AlarmManager am = (AlarmManager) contexte.getSystemService(Context.ALARM_SERVICE);
            // The request code is 0 and the action is fixed, so every call yields the same
            // PendingIntent. A new call therefore replaces the pending alarm instead of adding
            // one.
            PendingIntent op = PendingIntent.getBroadcast(contexte, 0,
                    new Intent(contexte, AlarmeReceiver.class).setAction(ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, prochaine, op);
            Log.i(MainActivity.TAG, contexte.getPackageName() + " : alarme programmée "
                + new Date(prochaine));
        } catch (Exception e) {
            Log.e(MainActivity.TAG, "programmation impossible", e);
        }
    }

    /** Mode réglage : arme une alarme d'essai dans `secondes` secondes. */
    static void essai(Context contexte, int secondes) {
        // Request code 1 keeps the test alarm separate from the chain alarm (code 0), so arming a
        // test does not cancel the next real alarm.
        PendingIntent op = PendingIntent.getBroadcast(contexte, 1,
                new Intent(contexte, AlarmeReceiver.class).setAction(ACTION)
                    .putExtra("test", "reveil"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Multiplying by 1000L computes in long, so large values of secondes cannot overflow int.
        long quand = System.currentTimeMillis() + secondes * 1000L;
        ((AlarmManager) contexte.getSystemService(Context.ALARM_SERVICE))
                .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quand, op);
        Log.i(MainActivity.TAG, contexte.getPackageName() + " : essai de réveil programmé "
                + new Date(quand));
    }

    /** Réaction à l'alarme : ouvre le lecteur et, en mode rappel, vérifie les créneaux. */
    static void declenchee(Context contexte, String essai, boolean directe) {
        String mode = mode(contexte);
        // The screen state is read before anything is opened, so it tells whether the TV was
        // asleep when the alarm fired.
        boolean dejaOuverte = ((PowerManager) contexte.getSystemService(Context.POWER_SERVICE)).isInteractive();
        if (directe) {
            // seul l'essai "reveil" allume l'écran, et seulement s'il est éteint
            ouvrir(contexte, essai, "reveil".equals(essai) && !dejaOuverte);
        } else if ("adhan".equals(mode)) {
            Log.i(MainActivity.TAG, "adhan dans 2 min" + (dejaOuverte ? "" : " (sortie de veille)"));
            // n'allume que si la TV est éteinte (sortie de veille)
            ouvrir(contexte, null, !dejaOuverte);
        } else if ("rappel".equals(mode)) {
            try {
                verifierRappel(contexte);
            } catch (Exception e) {
                Log.e(MainActivity.TAG, "rappel : vérification impossible", e);
            }
        }
    }

    /** Heure du prochain adhan (millisecondes) strictement après `apres`, cherchée sur 3 jours ;
     * le vendredi, l'heure "jumua" remplace le Dhuhr. -1 si aucune. */
    static long prochaineAdhan(JSONObject donnees, long apres) throws Exception {
        // A JSON null is treated as absent. The value is only used below if it contains ":".
        String khotba = donnees.isNull("jumua") ? null : donnees.optString("jumua", null);
        for (int j = 0; j < 3; j++) {
            // Each day is apres plus j days. instant() then replaces the time of day, so only the
            // date matters here.
            Calendar jour = Calendar.getInstance();
            jour.setTimeInMillis(apres);
            jour.add(Calendar.DATE, j);
            JSONArray ligne = Horaires.ligne(donnees, jour);
            if (ligne == null) continue;
            boolean vendredi = jour.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
            for (int p : PRIERES) {
                String heure = (vendredi && p == DHUHR && khotba != null && khotba.contains(":"))
                    ? khotba : ligne.getString(p);
                long quand = Horaires.instant(jour, heure);
                // Only strictly later times count, so prayers already past on day 0 are skipped.
                // Days with no row are skipped, and three days bridge up to two missing rows.
                if (quand > apres) return quand;
            }
        }
        return -1;
    }

    /** Mode rappel : ouvre l'appli si l'on est dans un créneau (entre une prière et la suivante,
     * ou vendredi entre HEURE_VENDREDI et le Dhuhr → "Vendredi"). Hors vendredi, il faut que la
     * TV soit allumée et que APRES_ADHAN soit écoulé depuis l'adhan ; le vendredi, le rappel
     * peut sortir la TV de veille. Le créneau déclenché est mémorisé pour ne pas se répéter. */
    private static void verifierRappel(Context contexte) throws Exception {
        Calendar maintenant = Calendar.getInstance();
        JSONObject donnees = Horaires.donnees(contexte);
        JSONArray ligne = Horaires.ligne(donnees, maintenant);
        if (ligne == null) return;

        String hm = new SimpleDateFormat("HH:mm", Locale.FRANCE).format(maintenant.getTime());
        SimpleDateFormat formatJour = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
        String cle = null;
        long heureAdhan = 0;

        // Times are compared as strings, which orders correctly only if every calendar time is
        // zero-padded "HH:mm". Before Fajr, heureAdhan stays 0, so the APRES_ADHAN check below
        // always passes.
        if (hm.compareTo(ligne.getString(0)) < 0) {
            // avant le Fajr du jour : le créneau est celui d'hier, après l'Isha.
            Calendar hier = (Calendar) maintenant.clone();
            hier.add(Calendar.DATE, -1);
            cle = formatJour.format(hier.getTime()) + " Isha";
        } else {
            // There is no break, so a later matching window would win. With ascending times at
            // most one window matches. The Isha window (-1) has no end.
            for (int f = 0; f < FENETRES.length; f++) {
                String debut = ligne.getString(FENETRES[f][0]);
                String fin = FENETRES[f][1] < 0 ? null : ligne.getString(FENETRES[f][1]);
                if (debut.compareTo(hm) <= 0 && (fin == null || hm.compareTo(fin) < 0)) {
                    cle = formatJour.format(maintenant.getTime()) + " " + NOMS[f];
                    heureAdhan = Horaires.instant(maintenant, debut);
                }
            }
        }

        // vendredi : fenêtre de HEURE_VENDREDI jusqu'au Dhuhr.
        boolean khotba = false;
        // There is no window from shuruk to Dhuhr, so on Friday this gap between HEURE_VENDREDI
        // and Dhuhr can take the Friday key.
        if (cle == null && maintenant.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
                && HEURE_VENDREDI.compareTo(hm) <= 0
                && hm.compareTo(ligne.getString(DHUHR)) < 0) {
            cle = formatJour.format(maintenant.getTime()) + " Vendredi";
            khotba = true;
        }
        if (cle == null) return;

        SharedPreferences prefs = contexte.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The key holds the date and the slot, so each slot fires at most once per day.
        if (cle.equals(prefs.getString("derniere", null))) return;

        // hors vendredi : rien si l'écran est éteint, ni avant APRES_ADHAN après l'adhan
        boolean eteinte = !((PowerManager) contexte.getSystemService(Context.POWER_SERVICE)).isInteractive();
        if (!khotba && eteinte) return;
        // For example, with Asr at 15:40 nothing opens before 15:47.
        if (!khotba && maintenant.getTimeInMillis() < heureAdhan + APRES_ADHAN) return;

        // The key is saved only once every condition passes. A slot skipped because the screen was
        // off or it was too early is retried at the next 10-minute wake-up.
        prefs.edit().putString("derniere", cle).apply();
        Log.i(MainActivity.TAG, "rappel : " + cle + (eteinte ? " (sortie de veille)" : ""));
        ouvrir(contexte, null, eteinte);
    }

    /** Ouvre l'activité lecteur. `allumer` : ouvrir sur l'écran verrouillé et l'allumer (ne sert
     * que lorsqu'il était éteint). */
    static void ouvrir(Context contexte, String essai, boolean allumer) {
        // verrou d'éveil temporaire (30 s) qui allume l'écran
        if (allumer) {
            PowerManager pm = (PowerManager) contexte.getSystemService(Context.POWER_SERVICE);
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock verrou = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "matele:reveil");
            // The timeout releases the lock after 30 s. It is never released explicitly.
            verrou.acquire(30_000);
        }
        try {
            Intent intention = new Intent(contexte, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("reveil", allumer);
            // le nom de l'essai est transmis au lecteur, sauf pour l'essai "reveil"
            if (essai != null && !"reveil".equals(essai)) intention.putExtra("test", essai);
            contexte.startActivity(intention);
        } catch (Exception e) {
            Log.e(MainActivity.TAG, "ouverture refusée", e);
        }
    }
}

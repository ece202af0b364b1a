/*
 * Shared helpers for the Robolectric tests. The fake clock works by choosing a default time zone
 * rather than changing the system time, and jour computes times in that zone. The test calendar,
 * the manifest mode and the shadow AlarmManager and started-activity queue let tests set up inputs
 * and read outputs.
 */
package com.sellelio.tele;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Aides des tests : horloge locale choisie, calendrier d'essai, mode d'alarme, alarmes armées. */
final class Essais {
    private Essais() {}

    /** Ligne [Fajr, shuruk, Dhuhr, Asr, Maghrib, Isha] d'essai (Dhuhr hors des heures embarquées). */
    static final String[] LIGNE = {"05:00", "07:00", "12:20", "14:00", "18:00", "20:00"};

    /** Fuseau fictif où l'horloge réelle marque `hm` le `jourSemaine` de cette semaine. */
    static void horloge(int jourSemaine, String hm) {
        // UTC first, so jour below builds the target time in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar c = jour(0, hm);
        // DAY_OF_WEEK moves within the current week, so the offset can be negative; a week at most
        // fits the int cast.
        c.set(Calendar.DAY_OF_WEEK, jourSemaine);
        // The offset is the target instant in UTC minus the real now, so the local clock reads hm;
        // e.g. real now Mon 10:00 UTC and a target of Wed 12:00 gives +50 h. The offset is fixed
        // at the call, and the clock then keeps running.
        TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - System.currentTimeMillis()), "essai"));
    }

    /** Aujourd'hui plus `jours`, à l'heure locale `hm`. */
    static Calendar jour(int jours, String hm) {
        Calendar c = Calendar.getInstance();
        // Days are added before the time fields are set, so the hour applies to the shifted date.
        c.add(Calendar.DATE, jours);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm.substring(0, 2)));
        // Expects "HH:mm": minutes start at index 3.
        c.set(Calendar.MINUTE, Integer.parseInt(hm.substring(3)));
        c.set(Calendar.SECOND, 0);
        // Zero seconds and milliseconds let the times equal alarm triggers exactly.
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Calendrier de 12 mois, chaque jour à LIGNE si `complet`, sinon vide. */
    static JSONObject calendrier(boolean complet) throws Exception {
        JSONArray mois = new JSONArray();
        for (int m = 0; m < 12; m++) {
            JSONObject jours = new JSONObject();
            // Every month gets days 1 to 31, even dates that don't exist; when `complet` is false
            // the loop never runs and the months stay empty objects.
            for (int j = 1; complet && j <= 31; j++) jours.put(String.valueOf(j), ligne());
            mois.put(jours);
        }
        return new JSONObject().put("calendrier", mois);
    }

    static JSONArray ligne() {
        // A new array each call, so a test can put or change one row without touching the others.
        return new JSONArray(Arrays.asList(LIGNE));
    }

    /** Remplace la meta-data "alarmes" du manifeste. */
    static void mode(String mode) {
        Application appli = RuntimeEnvironment.getApplication();
        // Edits the application's metadata in place, so the receiver reads the new mode on its
        // next lookup.
        shadowOf(appli.getPackageManager()).getInternalMutablePackageInfo(appli.getPackageName())
                .applicationInfo.metaData.putString("alarmes", mode);
    }

    static ShadowAlarmManager alarmes() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Activité ouverte depuis le dernier appel, ou null. */
    static Intent ouverte() {
        // getNextStartedActivity consumes the intent it returns, so two calls in a row don't see
        // the same activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

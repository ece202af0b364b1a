/*
 * Tests the alarm receiver and the Alarmes scheduling logic under Robolectric, without going
 * through real broadcasts. Each test may fix a fake local clock with Essais.horloge, set the mode
 * in the manifest meta-data and store a calendar through Horaires.enregistrer. It then hands an
 * intent straight to AlarmeReceiver.onReceive and checks three results: the shadow AlarmManager's
 * armed alarms, the next activity started, and the "alarmes" shared preferences. Tests that never
 * call Essais.mode run with whatever mode the manifest declares.
 */
package com.sellelio.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmesTest {
    /**
     * Application context shared by the receiver calls and the shadows that the assertions read.
     */
    private final Context contexte = RuntimeEnvironment.getApplication();

    @After
    public void fuseau() {
        // Essais.horloge replaces the JVM default zone; resetting it here keeps the fake clock
        // from leaking into the next test.
        TimeZone.setDefault(null);
    }

    private void recevoir(Intent intention) {
        // Calls onReceive directly, so every effect (alarms, started activity, wake lock) is in
        // place when the next line runs.
        new AlarmeReceiver().onReceive(contexte, intention);
    }

    private void ecran(boolean allume) {
        // Sets what PowerManager.isInteractive reports, which the receiver treats as the TV screen
        // being on or off.
        shadowOf((PowerManager) contexte.getSystemService(Context.POWER_SERVICE)).setIsInteractive(allume);
    }

    private static long heure(int jours, String hm) {
        // Epoch milliseconds of local time hm, `jours` days from today, in whatever default zone
        // is current.
        return Essais.jour(jours, hm).getTimeInMillis();
    }

    @Test
    public void modeAdhanArmeDeuxMinutesAvantLAdhanSuivantDuCalendrier() throws Exception {
        Essais.horloge(Calendar.WEDNESDAY, "12:00");
        recevoir(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Booting twice must still leave a single alarm: the second scheduling replaces the first
        // one under request code 0 rather than adding another.
        recevoir(new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ScheduledAlarm> armees = Essais.alarmes().getScheduledAlarms();
        assertEquals(1, armees.size());
        assertEquals(0, shadowOf(armees.get(0).operation).getRequestCode());
        // Column 2 of today's row in the embedded data is Dhuhr (see Essais.LIGNE order); the
        // expected trigger is that time minus 120 000 ms, i.e. two minutes earlier.
        String dhuhr = Horaires.ligne(Horaires.donnees(contexte), Calendar.getInstance()).getString(2);
        assertEquals(heure(0, dhuhr) - 120_000, armees.get(0).triggerAtTime);
    }

    @Test
    public void modeRappelOuvreUneFoisParCreneau() throws Exception {
        Essais.mode("rappel");
        Essais.horloge(Calendar.WEDNESDAY, "14:10");
        // At 14:10 on a Wednesday the stored calendar puts the clock 10 minutes after Asr at
        // 14:00.
        Horaires.enregistrer(contexte, Essais.calendrier(true).toString());
        long avant = System.currentTimeMillis();
        recevoir(new Intent(Alarmes.ACTION));
        Intent ouverte = Essais.ouverte();
        assertEquals(MainActivity.class.getName(), ouverte.getComponent().getClassName());
        assertFalse(ouverte.getBooleanExtra("reveil", true));
        // A second delivery in the same slot opens nothing, because the slot was recorded by the
        // first.
        recevoir(new Intent(Alarmes.ACTION));
        assertNull(Essais.ouverte());
        long quand = Essais.alarmes().getScheduledAlarms().get(0).triggerAtTime;
        // The next check lands 5 s past a ten-minute boundary of epoch time, within 605 000 ms of
        // now: e.g. now = 1 000 000 gives 1 205 000.
        assertEquals(5_000, quand % 600_000);
        assertTrue(quand > avant && quand <= avant + 605_000);
    }

    @Test
    public void alarmeAdhanOuvreLeLecteurEtAllumeLaTvEteinte() {
        ecran(false);
        recevoir(new Intent(Alarmes.ACTION));
        Intent ouverte = Essais.ouverte();
        assertEquals(MainActivity.class.getName(), ouverte.getComponent().getClassName());
        // With the screen off the opened activity is asked to wake, and the receiver holds a wake
        // lock.
        assertTrue(ouverte.getBooleanExtra("reveil", false));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ecran(true);
        // With the screen on, the "test" extra is passed through to the opened activity and no
        // wake is requested.
        recevoir(new Intent(Alarmes.ACTION).putExtra("test", "adhan"));
        ouverte = Essais.ouverte();
        assertEquals("adhan", ouverte.getStringExtra("test"));
        assertFalse(ouverte.getBooleanExtra("reveil", true));
    }

    @Test
    public void reprogrammationArmeLEssaiAcoteDeLaChaine() {
        // An "essai" delay of 0 arms only the regular chain alarm.
        recevoir(new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra("essai", 0));
        assertEquals(1, Essais.alarmes().getScheduledAlarms().size());
        long avant = System.currentTimeMillis();
        // A 30 s delay adds a second alarm under request code 1, carrying test "reveil", next to
        // the chain alarm.
        recevoir(new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra("essai", 30));
        List<ScheduledAlarm> armees = Essais.alarmes().getScheduledAlarms();
        assertEquals(2, armees.size());
        // The order of armed alarms is not assumed, so the test alarm is picked out by its request
        // code.
        ScheduledAlarm essai = shadowOf(armees.get(0).operation).getRequestCode() == 1 ? armees.get(0) : armees.get(1);
        assertEquals(1, shadowOf(essai.operation).getRequestCode());
        assertEquals("reveil", shadowOf(essai.operation).getSavedIntent().getStringExtra("test"));
        // The bounds allow for the time that passes during the call itself.
        assertTrue(essai.triggerAtTime >= avant + 30_000 && essai.triggerAtTime <= System.currentTimeMillis() + 30_000);
    }

    @Test
    public void sansModeRienNEstArme() {
        // An empty mode leaves nothing armed, even at boot.
        Essais.mode("");
        recevoir(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Essais.alarmes().getScheduledAlarms().isEmpty());
    }

    @Test
    public void prochaineAdhanStrictementApresJumuaEtJoursManquants() throws Exception {
        Essais.horloge(Calendar.FRIDAY, "08:00");
        JSONObject donnees = Essais.calendrier(true);
        // strictement après : à l'heure du Asr, c'est le Maghrib
        assertEquals(heure(0, "18:00"), Alarmes.prochaineAdhan(donnees, heure(0, "14:00")));
        // le vendredi, la jumua remplace le Dhuhr
        donnees.put("jumua", "13:15");
        // Were Dhuhr at 12:20 still counted, the result from 08:00 would be 12:20 and not 13:15.
        assertEquals(heure(0, "13:15"), Alarmes.prochaineAdhan(donnees, heure(0, "08:00")));
        // deux jours sans ligne sont franchis, pas trois
        JSONObject trous = Essais.calendrier(false);
        Calendar apres = Essais.jour(2, "00:00");
        // Calendar months are indexed like Calendar.MONTH (0-based), and days are keyed by the day
        // of the month as a string.
        trous.getJSONArray("calendrier").getJSONObject(apres.get(Calendar.MONTH))
                .put(String.valueOf(apres.get(Calendar.DATE)), Essais.ligne());
        // From 21:00 today, after Isha, tomorrow has no row and the day after does, so its Fajr at
        // 05:00 is found.
        assertEquals(heure(2, "05:00"), Alarmes.prochaineAdhan(trous, heure(0, "21:00")));
        // From yesterday evening the only row is three days ahead, and -1 means no adhan was
        // found.
        assertEquals(-1, Alarmes.prochaineAdhan(trous, heure(-1, "21:00")));
    }

    @Test
    public void rappelSelonCreneauEcranEtDelai() throws Exception {
        Essais.mode("rappel");
        Horaires.enregistrer(contexte, Essais.calendrier(true).toString());
        ecran(false);
        Essais.horloge(Calendar.WEDNESDAY, "14:10"); // écran éteint hors vendredi : rien
        recevoir(new Intent(Alarmes.ACTION));
        assertNull(Essais.ouverte());
        Essais.horloge(Calendar.FRIDAY, "11:00"); // fenêtre du vendredi : sortie de veille
        recevoir(new Intent(Alarmes.ACTION));
        // On Friday the reminder opens the player even with the screen off, and asks it to wake.
        assertTrue(Essais.ouverte().getBooleanExtra("reveil", false));
        ecran(true);
        Essais.horloge(Calendar.WEDNESDAY, "14:05"); // moins de 7 min après l'Asr : rien
        recevoir(new Intent(Alarmes.ACTION));
        assertNull(Essais.ouverte());
        Essais.horloge(Calendar.WEDNESDAY, "04:00"); // avant le Fajr : créneau Isha de la veille
        recevoir(new Intent(Alarmes.ACTION));
        assertEquals(MainActivity.class.getName(), Essais.ouverte().getComponent().getClassName());
        // Yesterday's date in the same yyyy-MM-dd form used for the stored slot key.
        String hier = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(Essais.jour(-1, "12:00").getTime());
        // "derniere" holds the date and prayer of the last slot that opened the player; this is
        // what makes it open once per slot.
        assertEquals(hier + " Isha", contexte.getSharedPreferences("alarmes", Context.MODE_PRIVATE).getString("derniere", null));
    }
}

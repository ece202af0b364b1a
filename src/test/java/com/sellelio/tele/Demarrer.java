/*
 * Manual run with no assertions. It sends Robolectric's log to standard output and starts the
 * player as the launcher would, then tears it down. It then fires the earliest armed alarm and
 * builds whatever activity that delivery started.
 */
package com.sellelio.tele;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Démarrage de l'appli (mvn -q test -Dtest=Demarrer) : Robolectric tient le rôle d'Android. Ouvre
 * l'appli par son lanceur, la met en arrière-plan, puis délivre l'alarme qu'elle a programmée,
 * comme AlarmManager à son heure, ce qui la rouvre.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrer {
    @Test
    public void demarrer() {
        // Sends android.util.Log output to the console so the run can be followed.
        ShadowLog.stream = System.out;
        Application contexte = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest, so the app opens through the same entry
        // point as the home screen.
        Intent lanceur = contexte.getPackageManager().getLaunchIntentForPackage(contexte.getPackageName());
        ActivityController<MainActivity> lecteur = Robolectric.buildActivity(MainActivity.class, lanceur).setup();
        // The first activity is fully destroyed, so any reopening comes only from the alarm.
        lecteur.pause().stop().destroy();

        ShadowAlarmManager alarmes = shadowOf((AlarmManager) contexte.getSystemService(Context.ALARM_SERVICE));
        // Earliest armed alarm, read without removing it.
        ShadowAlarmManager.ScheduledAlarm alarme = alarmes.peekNextScheduledAlarm();
        // With no alarm armed (for example an empty mode) there is nothing to deliver.
        if (alarme == null) {
            System.out.println("Demarrer : aucune alarme programmée");
            return;
        }
        System.out.println("Demarrer : délivrance de l'alarme de " + new Date(alarme.getTriggerAtMs()));
        alarmes.fireAlarm(alarme);
        // Runs pending main-looper work so the alarm's broadcast reaches the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ouverture = shadowOf(contexte).getNextStartedActivity();
        // The receiver may decide not to open anything, hence the null check.
        if (ouverture != null) Robolectric.buildActivity(MainActivity.class, ouverture).setup();
    }
}

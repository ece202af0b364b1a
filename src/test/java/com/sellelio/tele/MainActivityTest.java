/*
 * Tests MainActivity through Robolectric activity controllers. The areas covered are the page URL
 * loaded into its WebView, the window wake flags, remote keys translated into Tizen key codes sent
 * to the page as JavaScript, and the "Android" JavaScript bridge. The tests also cover
 * rescheduling after a data update, new intents, and the activity going to the background.
 */
package com.sellelio.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "file:///android_asset/appli/index.html";

    @After
    public void fuseau() {
        TimeZone.setDefault(null);
    }

    private static ActivityController<MainActivity> ouvrir(Intent intention) {
        return Robolectric.buildActivity(MainActivity.class, intention).setup();
    }

    private static ShadowWebView vue(MainActivity activite) {
        ViewGroup contenu = activite.findViewById(android.R.id.content);
        // The WebView is taken as the first child of the content view.
        return shadowOf((WebView) contenu.getChildAt(0));
    }

    private static MainActivity.Pont pont(MainActivity activite) {
        // The bridge is looked up under the name the page uses, "Android".
        return (MainActivity.Pont) vue(activite).getJavascriptInterface("Android");
    }

    private static boolean touche(MainActivity activite, int action, int code, int repetition) {
        // KeyEvent arguments: down time, event time, action, key code, repeat count.
        return activite.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repetition));
    }

    @Test
    public void ouvertureChargeLaPageEtArmeLAlarme() {
        MainActivity activite = ouvrir(new Intent().putExtra("test", "son & lumière")).get();
        // The extra becomes a query parameter percent-encoded in UTF-8: space → %20, & → %26, è →
        // %C3%A8.
        assertEquals(PAGE + "?test=son%20%26%20lumi%C3%A8re", vue(activite).getLastLoadedUrl());
        // Opening the activity arms one alarm.
        assertEquals(1, Essais.alarmes().getScheduledAlarms().size());
        assertFalse(shadowOf(activite).getTurnScreenOn());
        // Without extras the bare page URL is loaded.
        assertEquals(PAGE, vue(ouvrir(new Intent()).get()).getLastLoadedUrl());
    }

    @Test
    public void reveilAllumeLEcranParDessusLeVerrouillage() {
        ShadowActivity activite = shadowOf(ouvrir(new Intent().putExtra("reveil", true)).get());
        assertTrue(activite.getTurnScreenOn());
        assertTrue(activite.getShowWhenLocked());
    }

    @Test
    public void touchesTraduitesEnCodesTizen() {
        MainActivity activite = ouvrir(new Intent()).get();
        assertTrue(touche(activite, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        assertTrue(touche(activite, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        // Back is consumed on both down and up, so it never closes the activity; it becomes key
        // 10009 for the page.
        assertFalse(activite.isFinishing());
        assertEquals("window.toucheTizen && window.toucheTizen(10009)", vue(activite).getLastEvaluatedJavascript());
        assertTrue(touche(activite, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP, 0));
        assertEquals("window.toucheTizen && window.toucheTizen(427)", vue(activite).getLastEvaluatedJavascript());
        // répétition consommée sans appel ; touche non traduite laissée au système
        assertTrue(touche(activite, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 1));
        assertFalse(touche(activite, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0, 0));
        // The last script is unchanged, which shows that neither the repeat nor the 0 key reached
        // the page.
        assertEquals("window.toucheTizen && window.toucheTizen(427)", vue(activite).getLastEvaluatedJavascript());
    }

    @Test
    public void pontQuitterParametresLancer() {
        MainActivity activite = ouvrir(new Intent()).get();
        MainActivity.Pont pont = pont(activite);
        // With no launch parameters the bridge returns an empty JSON object.
        assertEquals("{}", pont.parametres());
        // Makes startActivity fail for intents that no activity resolves, so launching an unknown
        // package returns false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(pont.lancer("com.sellelio.tele", "{\"chaine\":2}"));
        Intent lancee = Essais.ouverte();
        assertEquals(MainActivity.class.getName(), lancee.getComponent().getClassName());
        // The JSON given to lancer reaches the launched activity and comes back through its own
        // bridge.
        assertEquals("{\"chaine\":2}", pont(ouvrir(lancee).get()).parametres());
        assertFalse(pont.lancer("com.sellelio.inconnu", "{}"));
        pont.quitter();
        // quitter finishes the activity.
        assertTrue(activite.isFinishing());
    }

    @Test
    public void majDonneesPrimeSurLeCalendrierEmbarqueEtRearme() throws Exception {
        Essais.horloge(Calendar.WEDNESDAY, "12:00");
        MainActivity activite = ouvrir(new Intent()).get();
        pont(activite).majDonnees(Essais.calendrier(true).toString());
        List<ScheduledAlarm> armees = Essais.alarmes().getScheduledAlarms();
        assertEquals(1, armees.size());
        // Data pushed from the page overrides the embedded calendar: Dhuhr at 12:20 minus two
        // minutes gives 12:18, and rescheduling still leaves one alarm.
        assertEquals(Essais.jour(0, "12:18").getTimeInMillis(), armees.get(0).triggerAtTime);
    }

    @Test
    public void relanceEtArrierePlan() {
        ActivityController<MainActivity> lecteur = ouvrir(new Intent());
        lecteur.newIntent(new Intent().putExtra("test", "b"));
        // A new intent with an extra reloads the page with it.
        assertEquals(PAGE + "?test=b", vue(lecteur.get()).getLastLoadedUrl());
        lecteur.newIntent(new Intent());
        // A new intent without extras keeps the current page.
        assertEquals(PAGE + "?test=b", vue(lecteur.get()).getLastLoadedUrl());
        lecteur.pause().stop();
        // Going to the background finishes the activity.
        assertTrue(lecteur.get().isFinishing());
    }
}

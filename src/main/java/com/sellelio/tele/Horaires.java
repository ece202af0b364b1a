package com.sellelio.tele;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Horaires de prière : le JSON reçu de mawaqit (stocké tel quel) ou, à défaut, le `calendrier`
 * embarqué dans l'appli (assets/appli/js/calendrier.js).
 */
final class Horaires {
    private Horaires() {}

    private static final String PREFS = "horaires";
    private static final String CLE = "donnees";

    /** Enregistre le JSON reçu de mawaqit. */
    static void enregistrer(Context contexte, String json) {
        contexte.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CLE, json).apply();
        Log.i(MainActivity.TAG, "horaires mawaqit enregistrés");
    }

    /** JSON d'horaires de la mosquée : celui enregistré si présent, sinon le calendrier embarqué. */
    static JSONObject donnees(Context contexte) throws Exception {
        String enregistre = contexte.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLE, null);
        // A saved JSON always takes precedence over the bundled calendar. If it is malformed, the
        // parse exception goes to the caller.
        if (enregistre != null) return new JSONObject(enregistre);
        InputStream entree = contexte.getAssets().open("appli/js/calendrier.js");
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        byte[] tampon = new byte[65536];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = entree.read(tampon)) > 0; ) sortie.write(tampon, 0, n);
        entree.close();
        String texte = sortie.toString("UTF-8");
        // l'objet {…} est extrait du fichier JavaScript
        return new JSONObject(texte.substring(texte.indexOf('{'), texte.lastIndexOf('}') + 1));
    }

    /** Ligne [Fajr, shuruk, Dhuhr, Asr, Maghrib, Isha] d'un jour, index 0-11, dates à partir de 1. */
    static JSONArray ligne(JSONObject donnees, Calendar jour) {
        // Calendar.MONTH is zero-based (January is 0), and day keys are "1" to "31". If
        // "calendrier" is missing, this throws a NullPointerException.
        JSONObject mois = donnees.optJSONArray("calendrier")
                .optJSONObject(jour.get(Calendar.MONTH));
        return mois == null ? null : mois.optJSONArray(String.valueOf(jour.get(Calendar.DATE)));
    }

    /** Instant (ms) d'une heure "HH:MM" pour un jour donné. */
    static long instant(Calendar jour, String hm) {
        // Spaces around the hour and minute are tolerated, and seconds are set to zero. A value
        // without ":" or with non-numeric parts throws.
        String[] p = hm.split(":");
        Calendar c = (Calendar) jour.clone();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0].trim()));
        c.set(Calendar.MINUTE, Integer.parseInt(p[1].trim()));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}

package com.sellelio.tele;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Activité unique : héberge l'appli web en plein écran, avec le pont JavaScript "Android", et
 * traduit les touches télécommande Android vers les codes de touche Tizen que le lecteur attend.
 */
public class MainActivity extends Activity {
    static final String TAG = "MaTele";
    private WebView vue;

    /** Pont JavaScript : window.Android.* */
    class Pont {
        // ferme l'activité
        @JavascriptInterface
        public void quitter() { runOnUiThread(new Runnable() { public void run() { finish(); } }); }
        // paramètres reçus au lancement ("{}" si aucun)
        @JavascriptInterface
        public String parametres() {
            // The params extra is set by lancer() from another package.
            String p = getIntent().getStringExtra("params");
            return p == null ? "{}" : p;
        }
        // lance l'activité de même nom d'un autre paquet avec des paramètres ; false si impossible
        @JavascriptInterface
        public boolean lancer(String paquet, String params) {
            try {
                // Only the package changes. The target must declare an activity with this exact
                // fully qualified class name.
                Intent cible = new Intent().setClassName(paquet, MainActivity.class.getName())
                    .putExtra("params", params)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(cible);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "lancement impossible : " + paquet, e);
                return false;
            }
        }

        @JavascriptInterface
        public void majDonnees(String json) {
            // The data is saved first so that programmer() reads the new times.
            Horaires.enregistrer(MainActivity.this, json);
            // repousse l'alarme au nouvel horaire
            Alarmes.programmer(MainActivity.this);
        }
    }

    private static final SparseIntArray TOUCHES = new SparseIntArray();
    static {
        // These values are the key codes the web page's window.toucheTizen expects. Keys missing
        // from the map read as 0 and go to the system.
        TOUCHES.put(KeyEvent.KEYCODE_BACK, 10009);
        TOUCHES.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 10252);
        TOUCHES.put(KeyEvent.KEYCODE_MEDIA_PLAY, 415);
        TOUCHES.put(KeyEvent.KEYCODE_MEDIA_PAUSE, 19);
        TOUCHES.put(KeyEvent.KEYCODE_MEDIA_STOP, 413);
        TOUCHES.put(KeyEvent.KEYCODE_MEDIA_REWIND, 412);
        TOUCHES.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 417);
        TOUCHES.put(KeyEvent.KEYCODE_MEDIA_NEXT, 10233);
        TOUCHES.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 10232);
        TOUCHES.put(KeyEvent.KEYCODE_CHANNEL_UP, 427);
        TOUCHES.put(KeyEvent.KEYCODE_CHANNEL_DOWN, 428);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle etatSauvegarde) {
        super.onCreate(etatSauvegarde);
        // ouvert par une alarme qui doit allumer : afficher par-dessus l'écran verrouillé
        if (getIntent().getBooleanExtra("reveil", false)) {
            // Both calls need API level 27 or higher.
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        vue = new WebView(this);
        WebSettings s = vue.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // lecture automatique
        s.setAllowFileAccess(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setTextZoom(100);
        // page conçue pour 1920 px de large, mise à l'échelle de l'écran
        int ecranL = getResources().getDisplayMetrics().widthPixels;
        // For example, a 1280 px screen gives 1280 × 100 / 1920 = 66.67, which rounds to 67 %. A
        // 3840 px screen gives 200 %.
        vue.setInitialScale(Math.round(ecranL * 100f / 1920));
        vue.addJavascriptInterface(new Pont(), "Android");

        setContentView(vue);
        charger();
        // Re-arming replaces the pending alarm (same PendingIntent), so repeated openings never
        // stack alarms.
        Alarmes.programmer(this); // (ré)arme l'alarme suivante au démarrage
        Log.i(TAG, getPackageName() + " : ouverture");
    }

    /** Charge l'appli, avec le mode test éventuel dans l'URL (?test=…). */
    private void charger() {
        String test = getIntent().getStringExtra("test");
        vue.loadUrl("file:///android_asset/appli/index.html"
                + (test != null ? "?test=" + Uri.encode(test) : ""));
    }

    /** Relancé avec des extras : les adopte comme intent courant et recharge l'appli. */
    @Override
    protected void onNewIntent(Intent intention) {
        super.onNewIntent(intention);
        // A relaunch without extras keeps the current intent and page.
        if (intention.getExtras() != null) {
            setIntent(intention);
            charger();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = TOUCHES.get(e.getKeyCode(), 0);
        if (code != 0) {
            // Only the first press goes to the page. Repeats and key-ups are still consumed, so
            // BACK never reaches the system.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                vue.evaluateJavascript(
                    "window.toucheTizen && window.toucheTizen(" + code + ")", null);
            }
            return true; // consommée
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // en arrière-plan : fermer
        Log.i(TAG, getPackageName() + " : arrière-plan, fermeture");
        // The activity never stays in the background. The next alarm starts a new instance.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (vue != null) {
            // The WebView is destroyed before super.onDestroy() and the field is cleared to
            // release it.
            vue.destroy();
            vue = null;
        }
        super.onDestroy();
    }
}

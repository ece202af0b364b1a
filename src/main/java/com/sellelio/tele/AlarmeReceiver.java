package com.sellelio.tele;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Réceptionne l'alarme programmée par {@link Alarmes} : ouvre le lecteur s'il faut sonner,
 * vérifie le rappel si besoin, puis programme la prochaine alarme (chaîne infinie).
 */
public class AlarmeReceiver extends BroadcastReceiver {

    /**
     * Every broadcast, whether alarm or not, ends by re-arming the next alarm, which keeps the
     * chain alive. A test alarm armed under request code 1 does not replace the chain alarm armed
     * under code 0.
     */
    @Override
    public void onReceive(Context contexte, Intent intention) {
        if (Alarmes.ACTION.equals(intention.getAction())) {
            String essai = intention.getStringExtra("test");
            Log.i(MainActivity.TAG, contexte.getPackageName() + " : alarme"
                    + (essai != null ? " (essai " + essai + ")" : ""));
            // Only alarms carrying the "test" extra count as direct. Real alarms carry no extras,
            // so their behaviour depends on the build mode.
            Alarmes.declenchee(contexte, essai, essai != null);
        } else {
            // reprogrammation (autre action reçue) : un essai demandé par l'extra "essai" est armé
            Log.i(MainActivity.TAG, contexte.getPackageName() + " : reprogrammation ("
                    + intention.getAction() + ")");
            // A value of zero or less, or no extra at all, arms no test. Only the regular
            // reprogramming below then happens.
            int secondes = intention.getIntExtra("essai", 0);
            if (secondes > 0) {
                Alarmes.essai(contexte, secondes);
            }
        }
        Alarmes.programmer(contexte);
    }
}

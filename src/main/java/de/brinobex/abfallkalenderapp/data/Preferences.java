package de.brinobex.abfallkalenderapp.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import de.brinobex.abfallkalenderapp.AbfallkalenderMessagingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The saved Standorte and the index of the one shown, stored as JSON in SharedPreferences.
 */
public class Preferences {
    private static final String NAME = "preferences";
    private static final String STANDORTE = "Standorte";
    private static final String AKTUELLER_STANDORT = "AktuellerStandort";

    public List<Standort> Standorte = new ArrayList<>();
    public int AktuellerStandort;

    private final SharedPreferences sharedPreferences;
    private final Gson gson = new Gson();

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        read();
    }

    public void read() {
        Standort[] standorte = gson.fromJson(sharedPreferences.getString(STANDORTE, "[]"), Standort[].class);
        Standorte = new ArrayList<>(Arrays.asList(standorte));
        AktuellerStandort = sharedPreferences.getInt(AKTUELLER_STANDORT, 0);
    }

    public void write() {
        sharedPreferences.edit()
                .putString(STANDORTE, gson.toJson(Standorte))
                .putInt(AKTUELLER_STANDORT, AktuellerStandort)
                .apply();
    }

    /**
     * Removes the Standort at index and unsubscribes its topic. AktuellerStandort keeps pointing
     * at the same Standort, or at the last one when the shown one was removed; 0 when none is left.
     */
    public void removeStandort(int index) {
        if (index < 0 || index >= Standorte.size()) return;

        AbfallkalenderMessagingService.unregisterTopic(Standorte.remove(index));
        if (AktuellerStandort > index || AktuellerStandort >= Standorte.size()) AktuellerStandort--;
        if (AktuellerStandort < 0) AktuellerStandort = 0;
    }
}

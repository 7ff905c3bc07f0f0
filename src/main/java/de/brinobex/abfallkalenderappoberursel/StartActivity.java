package de.brinobex.abfallkalenderappoberursel;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ViewFlipper;

import de.brinobex.abfallkalenderapp.AbfallkalenderMessagingService;
import de.brinobex.abfallkalenderapp.data.Benachrichtigung;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;

/**
 * Shows one Standort: the one named by the extra "id" (from a reminder) or by the extra "topic"
 * (from a push message), else the current one. Without any Standort it asks for an address.
 */
public class StartActivity extends Activity {
    private StandortView standortView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preferences preferences = new Preferences(this);
        int id = getIntent().getIntExtra("id", -1);
        String topic = getIntent().getStringExtra(AbfallkalenderMessagingService.TOPIC);
        for (int i = 0; topic != null && i < preferences.Standorte.size(); i++) {
            if (topic.equals(preferences.Standorte.get(i).getNotificationTopic())) id = i;
        }
        if (id >= 0 && id < preferences.Standorte.size()) {
            // The shown Standort is the one the menu's delete removes.
            preferences.AktuellerStandort = id;
            preferences.write();
        }

        if (preferences.Standorte.isEmpty()) {
            showAddForm();
        } else {
            showStandort(preferences.AktuellerStandort);
        }
    }

    private void showStandort(int index) {
        ViewFlipper viewFlipper = (ViewFlipper) getLayoutInflater().inflate(R.layout.standort, null);
        standortView = new StandortView(this, viewFlipper, index);
        setContentView(standortView.getView());
    }

    private void showAddForm() {
        standortView = null;
        setContentView(R.layout.standort_neu);
        findViewById(R.id.btnHinzufuegen).setOnClickListener(v -> addStandort());
    }

    /** Adds the entered address unless street or house number is empty, and shows it. */
    private void addStandort() {
        String strasse = getInput(R.id.etStrasse);
        String hausNr = getInput(R.id.etHausNr);
        String hausNrZusatz = getInput(R.id.etHausNrZusatz);
        if (strasse.isEmpty() || hausNr.isEmpty()) return;

        Standort standort = new Standort();
        standort.Strasse = strasse;
        standort.HausNr = hausNr;
        standort.HausNrZusatz = hausNrZusatz;
        standort.HausNrKomplett = hausNr + hausNrZusatz;
        standort.Benachrichtigungen = new Benachrichtigung[]{new Benachrichtigung()};

        Preferences preferences = new Preferences(this);
        preferences.Standorte.add(standort);
        preferences.AktuellerStandort = preferences.Standorte.size() - 1;
        preferences.write();
        AbfallkalenderMessagingService.registerTopic(standort);

        showStandort(preferences.AktuellerStandort);
    }

    private String getInput(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /** Takes the items of R.menu.menu, which StandortView's popup menu hands on. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_standort_hinzufuegen) {
            showAddForm();
            return true;
        }
        if (item.getItemId() == R.id.menu_standort_loeschen && standortView != null) {
            standortView.openAlert();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (standortView == null || !standortView.flipBack()) super.onBackPressed();
    }
}

/*
 * Binds the switch to a stored flag that is the inverse of what the switch shows, so the default
 * of false leaves notifications on.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Turns the recommended add-on notification on or off. AlarmReceiver skips it while
 * "OVERVIEW_DISABLE" in the "NOTIFICATIONS" preferences is true.
 */
public class NotificationsActivity extends ScreenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.activity_notifications, R.string.notifications_title);

        final SharedPreferences prefs = getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE);
        Switch overviewSwitch = findViewById(R.id.switch_overview);
        // An unset key reads as false, so the switch starts checked.
        overviewSwitch.setChecked(!prefs.getBoolean("OVERVIEW_DISABLE", false));
        overviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once with apply(), storing the negated switch state.
                prefs.edit().putBoolean("OVERVIEW_DISABLE", !isChecked).apply();
            }
        });
    }
}

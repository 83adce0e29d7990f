/*
 * Shows one fragment at a time and, once the remote settings are fetched, applies them. onCreate
 * wires each tab button to selectPage, shows page 0, hands the launch intent to the link handler
 * and starts the remote fetch; onNewIntent hands later intents to the same handler. The fetch
 * callback loads the event and may open its screen, and passes the notification settings to the
 * alarm scheduler. It then stores the translate flag and sets both consent addresses before
 * ConsentManager.initialize runs.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import addons.CategoryFragment;
import addons.MoreFragment;
import addons.SearchFragment;
import app.consent.AlarmScheduler;
import app.consent.ConsentManager;
import app.consent.DynamicLinkHelper;
import app.reviews.ActivityResult;
import app.reviews.MainThreadBus;
import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventManager;
import model.EventData;

/**
 * The tab host: one fragment at a time in the container, created when its tab is chosen.
 * Tabs: 0 guides, 1 more, 2 search.
 */
public class MainActivity extends AppCompatActivity {

    private static final int[] TAB_IDS = {R.id.tab_guides, R.id.tab_more, R.id.tab_search};
    /**
     * -1 matches no tab, so the first selectPage(0) is not skipped by the same-page check.
     */
    private int currentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int i = 0; i < TAB_IDS.length; i++) {
            // The anonymous listener needs a final copy of the index because it cannot capture the
            // changing loop variable.
            final int page = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPage(page);
                }
            });
        }
        selectPage(0);
        DynamicLinkHelper.getInstance().handleIncomingLink(getIntent());
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // The complete listener runs whether or not the fetch succeeded, and the task's
                // outcome is not read, so the values used here are whatever the remote config
                // currently has active.
                EventManager.getInstance().setEvent(new Gson().fromJson(remoteConfig.getString("event"), EventData.class));
                if (EventManager.getInstance().isEventLoaded()) {
                    EventManager.getInstance().openEventActivity(MainActivity.this, false);
                }
                // term_day is read as a double and truncated to whole days, so 3.9 becomes 3.
                AlarmScheduler.getInstance().setTermDay(MainActivity.this, (int) remoteConfig.getDouble("term_day"));
                AlarmScheduler.getInstance().setDefaultTitle(MainActivity.this, remoteConfig.getString("default_title"));
                AlarmScheduler.getInstance().setDefaultBody(MainActivity.this, remoteConfig.getString("default_body"));
                // commit() writes synchronously, so the flag is on disk before this callback goes
                // on.
                getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE).edit().putBoolean("PREF_TRANSLATE_ENABLE", remoteConfig.getBoolean("translate_enable")).commit();
                // The consent form opens once its address and the privacy page's are known.
                ApiClient.getInstance().setConsentUrl(remoteConfig.getString("admob_consent_url"));
                ApiClient.getInstance().setPolicyUrl(remoteConfig.getString("policy_url"));
                ConsentManager.getInstance().initialize(MainActivity.this);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DynamicLinkHelper.getInstance().handleIncomingLink(intent);
    }

    public void selectPage(int page) {
        // Tapping the tab already shown does nothing, so its fragment is not recreated.
        if (page == currentPage) {
            return;
        }
        currentPage = page;
        for (int i = 0; i < TAB_IDS.length; i++) {
            // Exactly one tab is marked selected: the one whose index equals page.
            findViewById(TAB_IDS[i]).setSelected(i == page);
        }
        // A new fragment is built on every switch, so a page does not keep its state after the
        // user leaves it and comes back.
        Fragment fragment = createPage(page);
        // commitNow applies the replacement immediately instead of queueing it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
    }

    private Fragment createPage(int page) {
        switch (page) {
            case 0:
                return new CategoryFragment();
            case 1:
                return new MoreFragment();
            default:
                // Any index other than 0 and 1 falls through to the search page.
                return new SearchFragment();
        }
    }

    /** Hands every result to the fragments' bus subscribers: they start screens through the activity. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MainThreadBus.getInstance().post(new ActivityResult(requestCode, resultCode, data));
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Uses the system display density and rounds to the nearest pixel, so 16 dp at density 2.0
     * gives 32 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

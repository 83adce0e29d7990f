/*
 * Wraps Firebase Dynamic Links for sharing. handleIncomingLink reads the host_userid query value
 * from a link that opened the app and passes it to EventManager. createShareLink builds a short,
 * unguessable link to the download page that carries a given host user id. The shared instance
 * holds only constant URL pieces, so the two calls do not depend on each other.
 */
package app.consent;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventManager;

public class DynamicLinkHelper {
    private final String shortLinkDomain = "https://short.example/a";
    private final String dynamicLinkDomain = "https://invite-links.example";
    private final String landingUrlPrefix = "https://app.example/mcpeaddons/landing?addonid=";
    private final String downloadUrl = "https://app.example/mcpeaddons/download";
    /**
     * Built once per instance. Appending an id gives the download URL followed by
     * "?host_userid=42".
     */
    private final String downloadUrlWithUser = downloadUrl + "?host_userid=";

    private static DynamicLinkHelper instance;

    /**
     * Created lazily under the class lock.
     */
    public static synchronized DynamicLinkHelper getInstance() {
        if (instance == null) {
            instance = new DynamicLinkHelper();
        }
        return instance;
    }

    /**
     * The link is resolved asynchronously, so the listeners run later. A null
     * PendingDynamicLinkData means the intent carried no dynamic link, and nothing is set.
     */
    public void handleIncomingLink(Intent intent) {
        try {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            DebugLog.logWarningText(DebugLog.callerTag(), "DYNAMIC LINK CHECK : " + pendingDynamicLinkData);
                            if (pendingDynamicLinkData != null) {
                                DebugLog.logWarningText(DebugLog.callerTag(), "DYNAMIC LINK CHECK URL : " + pendingDynamicLinkData.getLink());
                                if (pendingDynamicLinkData.getLink() != null) {
                                    UrlQuerySanitizer sanitizer = null;
                                    try {
                                        // Parses the query of the full deep link. For a link
                                        // ending in ?host_userid=42 the value is "42". When the
                                        // key is missing, getValue returns null and that null is
                                        // still passed to setHostUserId.
                                        sanitizer = new UrlQuerySanitizer(pendingDynamicLinkData.getLink().toString());
                                        String value = sanitizer.getValue("host_userid");
                                        DebugLog.logWarningText(DebugLog.callerTag(), "DYNAMIC LINK QUERY :: " + value);
                                        EventManager.getInstance().setHostUserId(value);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            DebugLog.logWarningText(DebugLog.callerTag(), "DYNAMIC LINK CHECK FAILED : " + e.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * hostUserId is appended without URL encoding, so it should be URL-safe; a null id appends the
     * text "null". The listener receives the Task that holds the short link or the failure.
     */
    public void createShareLink(String hostUserId, OnCompleteListener listener) {
        DynamicLink.Builder dynamicLink = FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(downloadUrlWithUser + hostUserId))
                .setDomainUriPrefix(dynamicLinkDomain)
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder("com.example.addons")
                                .setMinimumVersion(64)
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("com.example.addons")
                                .setMinimumVersion("1.12.3")
                                .setAppStoreId("YOUR_APP_STORE_ID")
                                .setIpadBundleId("com.example.addons")
                                .build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle("Addons for Minecraft")
                                .setDescription("Add-Ons, Maps, and Minigames")
                                .setImageUrl(Uri.parse("https://app.example/mcpeaddons/images/share.jpg"))
                                .build())
                .setNavigationInfoParameters(
                        new DynamicLink.NavigationInfoParameters.Builder()
                                .setForcedRedirectEnabled(true)
                                .build()
                );

        // The UNGUESSABLE suffix gives the short link a long random path instead of a short
        // sequential one.
        dynamicLink.buildShortDynamicLink(ShortDynamicLink.Suffix.UNGUESSABLE)
                .addOnCompleteListener(listener);
    }
}

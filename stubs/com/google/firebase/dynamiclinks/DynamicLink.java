// Stand-in for Firebase Dynamic Links: the served artifact's dependencies do not resolve here
// (firebase-installations-interop and others are missing), and the link service is retired.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The app's link and domain make the short link; the platform and preview parameters are accepted and not kept. */
public final class DynamicLink {

    public static final class AndroidParameters {
        public static final class Builder {
            public Builder(String packageName) {
            }

            public Builder setMinimumVersion(int minimumVersion) {
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static final class IosParameters {
        public static final class Builder {
            public Builder(String bundleId) {
            }

            public Builder setMinimumVersion(String minimumVersion) {
                return this;
            }

            public Builder setAppStoreId(String appStoreId) {
                return this;
            }

            public Builder setIpadBundleId(String ipadBundleId) {
                return this;
            }

            public IosParameters build() {
                return new IosParameters();
            }
        }
    }

    public static final class SocialMetaTagParameters {
        public static final class Builder {
            public Builder setTitle(String title) {
                return this;
            }

            public Builder setDescription(String description) {
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters();
            }
        }
    }

    public static final class NavigationInfoParameters {
        public static final class Builder {
            public Builder setForcedRedirectEnabled(boolean forcedRedirectEnabled) {
                return this;
            }

            public NavigationInfoParameters build() {
                return new NavigationInfoParameters();
            }
        }
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            return this;
        }

        public Builder setNavigationInfoParameters(NavigationInfoParameters parameters) {
            return this;
        }

        /**
         * The short link is the domain prefix, "/" and the first 17 hex digits of the SHA-256 of the
         * domain prefix and the link; the preview link adds d=1 to it.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(@ShortDynamicLink.Suffix int suffix) {
            // The suffix argument is ignored and no service is called, so the task is already
            // complete when it is returned. The same prefix and link always give the same short
            // link, whereas Firebase builds the short link on its server from the chosen suffix
            // option.
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest((domainUriPrefix + link).getBytes(StandardCharsets.UTF_8));
                Uri shortLink = Uri.parse(domainUriPrefix + "/" + String.format("%064x", new BigInteger(1, hash)).substring(0, 17));
                Uri previewLink = shortLink.buildUpon().appendQueryParameter("d", "1").build();
                return Tasks.forResult(new ShortDynamicLink() {
                    public Uri getShortLink() { return shortLink; }

                    public Uri getPreviewLink() { return previewLink; }
                });
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }
}

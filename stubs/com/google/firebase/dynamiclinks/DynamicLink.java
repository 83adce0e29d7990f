// Stand-in for Firebase Dynamic Links: the served artifact's dependencies do not resolve here
// (firebase-installations-interop and others are missing), and the link service is retired.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {

    /** Query parameters of the long link, in the order they were set. */
    static class Parameters {
        final Map<String, String> query = new LinkedHashMap<>();
    }

    abstract static class ParametersBuilder<B, P extends Parameters> {
        private final P parameters;

        ParametersBuilder(P parameters) {
            this.parameters = parameters;
        }

        @SuppressWarnings("unchecked")
        B put(String key, String value) {
            parameters.query.put(key, value);
            return (B) this;
        }

        public P build() {
            return parameters;
        }
    }

    public static final class AndroidParameters extends Parameters {
        public static final class Builder extends ParametersBuilder<Builder, AndroidParameters> {
            public Builder(String packageName) {
                super(new AndroidParameters());
                put("apn", packageName);
            }

            public Builder setMinimumVersion(int minimumVersion) {
                return put("amv", String.valueOf(minimumVersion));
            }
        }
    }

    public static final class IosParameters extends Parameters {
        public static final class Builder extends ParametersBuilder<Builder, IosParameters> {
            public Builder(String bundleId) {
                super(new IosParameters());
                put("ibi", bundleId);
            }

            public Builder setMinimumVersion(String minimumVersion) {
                return put("imv", minimumVersion);
            }

            public Builder setAppStoreId(String appStoreId) {
                return put("isi", appStoreId);
            }

            public Builder setIpadBundleId(String ipadBundleId) {
                return put("ipbi", ipadBundleId);
            }
        }
    }

    public static final class SocialMetaTagParameters extends Parameters {
        public static final class Builder extends ParametersBuilder<Builder, SocialMetaTagParameters> {
            public Builder() {
                super(new SocialMetaTagParameters());
            }

            public Builder setTitle(String title) {
                return put("st", title);
            }

            public Builder setDescription(String description) {
                return put("sd", description);
            }

            public Builder setImageUrl(Uri imageUrl) {
                return put("si", imageUrl.toString());
            }
        }
    }

    public static final class NavigationInfoParameters extends Parameters {
        public static final class Builder extends ParametersBuilder<Builder, NavigationInfoParameters> {
            public Builder() {
                super(new NavigationInfoParameters());
            }

            public Builder setForcedRedirectEnabled(boolean forcedRedirectEnabled) {
                return put("efr", forcedRedirectEnabled ? "1" : "0");
            }
        }
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private final Map<String, String> query = new LinkedHashMap<>();

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        private Builder add(Parameters parameters) {
            query.putAll(parameters.query);
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            return add(parameters);
        }

        public Builder setIosParameters(IosParameters parameters) {
            return add(parameters);
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            return add(parameters);
        }

        public Builder setNavigationInfoParameters(NavigationInfoParameters parameters) {
            return add(parameters);
        }

        /**
         * The short link is the domain prefix, "/" and the first 17 hex digits of the SHA-256 of the long
         * link (prefix with link and the parameters as query); the preview link adds d=1 to it.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(@ShortDynamicLink.Suffix int suffix) {
            Uri.Builder longLink = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", link.toString());
            for (Map.Entry<String, String> entry : query.entrySet()) longLink.appendQueryParameter(entry.getKey(), entry.getValue());
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(longLink.build().toString().getBytes(StandardCharsets.UTF_8));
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

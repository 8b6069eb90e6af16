// Stand-in for Firebase Dynamic Links' DynamicLink (not served by a registry): a long link made
// from the domain prefix with the deep link and package name as query parameters.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class AndroidParameters {
        final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        /** e.g. https://sampleapp.example/?link=https%3A%2F%2F...&apn=com.example.sampleapp */
        public DynamicLink buildDynamicLink() {
            if (domainUriPrefix == null || link == null) {
                throw new IllegalArgumentException("link and domain URI prefix are required");
            }
            String prefix = domainUriPrefix.endsWith("/")
                    ? domainUriPrefix.substring(0, domainUriPrefix.length() - 1) : domainUriPrefix;
            StringBuilder s = new StringBuilder(prefix).append("/?link=").append(Uri.encode(link.toString()));
            if (androidParameters != null) {
                s.append("&apn=").append(Uri.encode(androidParameters.packageName));
            }
            return new DynamicLink(Uri.parse(s.toString()));
        }
    }
}

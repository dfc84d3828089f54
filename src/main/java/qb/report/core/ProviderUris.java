/*
 * Builds the content provider URIs for events and configs from an authority prefix, and names the
 * column in which a config row holds its JSON.
 */
package qb.report.core;

import android.net.Uri;

public class ProviderUris {
    public static String configColumn = "config";
    private final Uri eventsUri;
    private final Uri configsUri;

    public ProviderUris(String authority) {
        eventsUri = Uri.parse("content://" + authority + ".QBDataContentProvider/events");
        Uri.parse("content://" + authority + ".QBDataContentProvider/props");
        configsUri = Uri.parse("content://" + authority + ".QBDataContentProvider/configs");
    }

    public Uri getConfigsUri() {
        return configsUri;
    }

    public Uri getEventsUri() {
        return eventsUri;
    }
}

package mark.via.browser.ui.browser;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A download url taken apart: its name is the url's path, which may be changed before toString
 * puts the url back together.
 */
public class DownloadFileName {
    private final String scheme;
    private final String authority;
    private final String query;
    private final String fragment;
    private String name;

    /**
     * Throws for anything java.net.URL cannot parse, including schemes it has no handler for.
     */
    public DownloadFileName(String address) throws MalformedURLException {
        URL url = new URL(address);
        scheme = url.getProtocol();
        authority = url.getAuthority();
        name = url.getPath();
        query = url.getQuery();
        fragment = url.getRef();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return scheme + "://" + (authority == null ? "" : authority) + name
                + (query == null ? "" : "?" + query) + (fragment == null ? "" : "#" + fragment);
    }
}

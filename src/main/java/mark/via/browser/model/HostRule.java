package mark.via.browser.model;

/** A user's ad rule: a title and the url or host it blocks. */
public class HostRule {
    private String title;
    /**
     * Matched in BrowserView as a case-ignoring substring. An empty url matches nothing.
     */
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

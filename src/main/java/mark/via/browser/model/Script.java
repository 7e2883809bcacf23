/*
 * Holds one row of the scripts table as BlockDatabase.getScripts fills it and saveScript writes it
 * back.
 */
package mark.via.browser.model;

/** A user script; its content is stored encoded (DataBackup.encode). */
public class Script {
    /**
     * Zero until saved; saveScript updates the stored row when this is above zero, otherwise
     * inserts and sets it.
     */
    private int id;
    private String title;
    private String content;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

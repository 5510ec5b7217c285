package app.video;

/**
 * id and iconRes stay 0 unless set. The two-argument constructor leaves id at 0.
 */
public class VideoItem {
    public String name;
    public String url;

    public int id;
    public int iconRes;

    public VideoItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public VideoItem(int id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }
}

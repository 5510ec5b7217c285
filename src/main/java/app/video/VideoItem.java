package app.video;

/**
 * quality and size stay 0 unless set. The two-argument constructor leaves quality at 0.
 */
public class VideoItem {
    public String name;
    public String url;

    public int quality;
    public int size;

    public VideoItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public VideoItem(int quality, String name, String url) {
        this.quality = quality;
        this.name = name;
        this.url = url;
    }
}

package zlc.season.rxdownload3.core;

/**
 * Stand-in for rxdownload3's Mission (see zlc.season.rxdownload3.RxDownload).
 */
public class Mission {

    public final String url;
    public final String saveName;
    public final String savePath;

    public Mission(String url, String saveName, String savePath) {
        this.url = url;
        this.saveName = saveName;
        this.savePath = savePath;
    }
}

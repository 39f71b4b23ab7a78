package zlc.season.rxdownload3.core;

/**
 * Stand-in for rxdownload3's Status (see zlc.season.rxdownload3.RxDownload): bytes received so
 * far, and the total, or 0 while it is unknown.
 */
public class Status {

    private final long downloadSize;
    private final long totalSize;

    public Status(long downloadSize, long totalSize) {
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public long getTotalSize() {
        return totalSize;
    }
}

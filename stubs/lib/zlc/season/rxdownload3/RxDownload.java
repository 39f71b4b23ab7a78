package zlc.season.rxdownload3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import zlc.season.rxdownload3.core.Mission;
import zlc.season.rxdownload3.core.Status;

/**
 * Stand-in for rxdownload3, which no registry here serves: downloads the url through OkHttp on the
 * io scheduler into savePath/saveName; the last Status, with every byte counted, comes after the
 * file is closed.
 */
public enum RxDownload {
    INSTANCE;

    private final OkHttpClient client = new OkHttpClient();

    /**
     * autoStart is ignored: the download starts on subscription either way, whereas rxdownload3
     * starts a mission by itself only when autoStart is true.
     */
    public Observable<Status> create(final Mission mission, boolean autoStart) {
        return Observable.create(new ObservableOnSubscribe<Status>() {
            @Override
            public void subscribe(ObservableEmitter<Status> emitter) throws Exception {
                Request request = new Request.Builder().url(mission.url).build();
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + mission.url);
                    }
                    long total = Math.max(response.body().contentLength(), 0);
                    long done = 0;
                    File dir = new File(mission.savePath);
                    dir.mkdirs();
                    try (InputStream in = response.body().byteStream();
                         OutputStream out = new FileOutputStream(new File(dir, mission.saveName))) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (done < total) {
                                emitter.onNext(new Status(done, total));
                            }
                        }
                    }
                    emitter.onNext(new Status(done, done));
                    emitter.onComplete();
                } catch (IOException e) {
                    emitter.tryOnError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}

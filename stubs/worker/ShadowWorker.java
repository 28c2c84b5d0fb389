/*
 * Stand-in for the native Go side of worker.Worker (part of the worker stand-in described in
 * ShadowServiceWorker): the package's static natives, the event queue behind eventGet, the AES of
 * aesEncrypt and the copy of the app's bundled assets.
 */
package worker;

import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@Implements(Worker.class)
public class ShadowWorker {
    /** Key of aesEncrypt and of the secure store file: AES/ECB/PKCS5Padding, result in base64. */
    static final byte[] AES_KEY = "MADPWorkerAESKey".getBytes(StandardCharsets.UTF_8);

    private static final BlockingQueue<Event> EVENTS = new LinkedBlockingQueue<>();
    private static final AtomicInteger REFNUMS = new AtomicInteger();

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static Environ newEnviron() {
        return new Environ();
    }

    @Implementation
    protected static ServiceWorker newServiceWorker(Environ env) {
        ServiceWorker worker = new ServiceWorker(env);
        ShadowServiceWorker shadow = Shadow.extract(worker);
        shadow.env = env;
        ShadowServiceWorker.served = shadow;
        return worker;
    }

    @Implementation
    protected static Event eventGet() throws InterruptedException {
        return EVENTS.poll(100, TimeUnit.MILLISECONDS);
    }

    @Implementation
    protected static String aesEncrypt(String plaintext) {
        ShadowServiceWorker worker = ShadowServiceWorker.served;
        byte[] data = plaintext.getBytes(StandardCharsets.UTF_8);
        if (worker != null && worker.encryptioner != null) {
            return Base64.getEncoder().encodeToString(worker.encryptioner.encryption(data));
        }
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, data));
    }

    /** Copies every asset under prefix to dir/prefix/..., overwriting what is there. */
    @Implementation
    protected static void restoreAssets(String dir, String prefix) throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        String[] names = assets.list(prefix);
        if (names != null && names.length > 0) {
            for (String name : names) {
                restoreAssets(dir, prefix + "/" + name);
            }
            return;
        }
        try (InputStream in = assets.open(prefix)) {
            write(new File(dir, prefix), read(in));
        }
    }

    static byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(AES_KEY, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int refnum() {
        return REFNUMS.incrementAndGet();
    }

    /** A new event with the given command and name; its ID is a running number. */
    static Event event(String command, String name) {
        Event event = new Event();
        event.setCommand(command);
        event.setID(String.valueOf(refnum()));
        event.setName(name);
        return event;
    }

    static void queue(Event event) {
        EVENTS.add(event);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}

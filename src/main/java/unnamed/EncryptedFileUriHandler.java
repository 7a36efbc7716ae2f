package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.crypto.Cipher;

public class EncryptedFileUriHandler extends RequestHandler {

    public static final String SCHEME = "teamwork";
    public static Uri buildUri(String path) {
        return Uri.parse(SCHEME + "://" + path);
    }


    final Context context;

    public EncryptedFileUriHandler(Context context) {
        this.context = context;
    }

    @Override public boolean canHandle(Request data) {
        return SCHEME.equals(data.uri.getScheme());
    }

    @Override public RequestHandler.Result load(Request request, int networkPolicy) throws FileNotFoundException {
        return new RequestHandler.Result(openStream(request), ImageLoader.LoadedFrom.DISK);
    }

    /**
     * The file is read through a stream that decrypts it with the shared AES key, so the loader
     * sees plain image bytes.
     */
    InputStream openStream(Request request) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream is = contentResolver.openInputStream(Uri.parse("file://" + request.uri.getPath()));
        return new BufferedStream(is, FileEncryptor.createCipher(FileEncryptor.getAesKey(), Cipher.DECRYPT_MODE));
    }
}

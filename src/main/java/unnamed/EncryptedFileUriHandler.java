/*
 * Lets Picasso load images kept as encrypted files. Requests whose URI uses SCHEME are accepted,
 * the URI's path is opened as a local file through the ContentResolver, and the bytes are wrapped
 * in a decrypting CipherInputStream that Picasso reads and decodes.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import okio.Okio;

public class EncryptedFileUriHandler extends RequestHandler {

    public static final String SCHEME = "teamwork";
    /**
     * Pass a path starting with a slash, e.g. /x/a.jpg, so it survives as the URI path; otherwise
     * its first segment becomes the host and openStream drops it.
     */
    public static Uri buildUri(String path) {
        return Uri.parse(SCHEME + "://" + path);
    }


    final Context context;

    public EncryptedFileUriHandler(Context context) {
        this.context = context;
    }

    @Override public boolean canHandleRequest(Request data) {
        return SCHEME.equals(data.uri.getScheme());
    }

    @Override public RequestHandler.Result load(Request request, int networkPolicy) throws FileNotFoundException {
        // Decryption happens lazily as Picasso reads the source; the result is reported as loaded
        // from disk.
        return new RequestHandler.Result(Okio.source(openStream(request)), Picasso.LoadedFrom.DISK);
    }

    InputStream openStream(Request request) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream is = contentResolver.openInputStream(Uri.parse("file://" + request.uri.getPath()));
        return new CipherInputStream(is, FileEncryptor.createCipher(FileEncryptor.getAesKey(), Cipher.DECRYPT_MODE));
    }
}

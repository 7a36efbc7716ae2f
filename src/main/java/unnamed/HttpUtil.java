/*
 * Makes low-level HTTP calls over HttpURLConnection and returns the reply stream paired with its
 * status code, without parsing it. get and post send form-encoded data. The two multipart methods
 * write the body by hand between fixed boundary lines: one sends a byte array, the other streams
 * files from disk, optionally decrypting them through FileEncryptor as they go. Every connection
 * is opened through openConnection, so a configurer from NetworkConfigHolder runs first. Any
 * exception is swallowed and reported as a null stream with code 408, and a 204 reply also gives a
 * null stream, so callers must check both values; a returned stream is left open for the caller to
 * read and close.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class HttpUtil {
    /**
     * Written before each multipart part, after the last one with a trailing "--", and in the
     * Content-Type header; it must not occur inside any part's content.
     */
    private static final String MULTIPART_FORM_BOUNDARY = "0xKhTmLbOuNdArY";

    /**
     * Timeouts in milliseconds, 30 seconds each, used by the overloads that take none; nothing
     * here changes them.
     */
    private static int readTimeout = 30000;
    private static int connectTimeout = 30000;

    /**
     * Describes one file part for postMultipartFiles: the form field name, the filename sent to
     * the server, the MIME type, the local path, and whether the file on disk is encrypted and
     * must be decrypted while it is sent.
     */
    public static class FormFile {
        public String name;
        public String fileName;
        public String mimeType;
        public String path;
        public boolean encrypted;

        public FormFile(String name, String fileName, String mimeType, String path, boolean encrypted) {
            this.name = name;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.path = path;
            this.encrypted = encrypted;
        }
    }

    public static Pair<InputStream, Integer> get(String url) {
        return get(url, readTimeout, connectTimeout);
    }

    /**
     * Applies the configurer from NetworkConfigHolder, if one is set, before any timeouts or flags are
     * set, so callers' later settings override it. IOException is rethrown unchecked, and every
     * caller's catch (Exception) turns it into 408.
     */
    public static HttpURLConnection openConnection(URL url) {
        HttpURLConnection conn = null;
        try {
            // This does not connect yet, so the configurer and later setters can still change
            // timeouts and request properties.
            conn = (HttpURLConnection) url.openConnection();
            if (NetworkConfigHolder.getConnectionConfigurer() != null) {
                NetworkConfigHolder.getConnectionConfigurer().configure(conn);
            }
        } catch (IOException e) {
            throw HttpUtil.<RuntimeException>sneakyThrow(e);
        }
        return conn;
    }

    // Rethrows the given exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased at runtime, so the cast does nothing and the original checked
        // exception propagates; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Status 200, 201 or 202 returns the body stream, 204 returns null, and any other status
     * returns the error stream, which HttpURLConnection may give as null when there is no body.
     */
    public static Pair<InputStream, Integer> get(String url, int readTimeout, int connectTimeout) {
        HttpURLConnection conn = null;
        Pair<InputStream, Integer> pair;
        try {
            conn = openConnection(new URL(url));
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            conn.setDoInput(true);
            // getResponseCode connects implicitly, sends the request and blocks until the status
            // line arrives.
            int code = conn.getResponseCode();
            if(code == HttpURLConnection.HTTP_NO_CONTENT) {
                pair = Pair.create(null, code);
            } else {
                pair = Pair.create(
                        (code == HttpURLConnection.HTTP_OK ||
                         code == HttpURLConnection.HTTP_ACCEPTED ||
                         code == HttpURLConnection.HTTP_CREATED) ? conn.getInputStream() : conn.getErrorStream(),
                        code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A malformed URL, a timeout or any other failure is reported the same way: code 408
            // with no stream.
            pair = Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }
        return pair;
    }

    public static Pair<InputStream, Integer> post(String url, Map<String, String> params) {
        return post(url, params, readTimeout, connectTimeout);
    }

    public static Pair<InputStream, Integer> post(String url, Map<String, String> params, int readTimeout, int connectTimeout) {
        HttpURLConnection conn = null;
        Pair<InputStream, Integer> pair;
        try {
            conn = openConnection(new URL(url));
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            conn.setDoInput(true);
            // Turning on output makes HttpURLConnection send a POST instead of a GET.
            conn.setDoOutput(true);
            // With null or empty params, no body is written.
            if(params != null && params.size() > 0) {
                // Uri.Builder percent-encodes each key and value, and getEncodedQuery joins them
                // without a leading "?". Example: {"a":"x y","b":"1"} gives a=x%20y&b=1.
                Uri.Builder builder = new Uri.Builder();
                for(Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                String query = builder.build().getEncodedQuery();
                OutputStream out = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                out.close();
            }
            // The connection is already open once the output stream has been taken, so connect has
            // no further effect here.
            conn.connect();
            int code = conn.getResponseCode();
            if(code == HttpURLConnection.HTTP_NO_CONTENT) {
                pair = Pair.create(null, code);
            } else {
                pair = Pair.create(
                        (code == HttpURLConnection.HTTP_OK ||
                         code == HttpURLConnection.HTTP_ACCEPTED ||
                         code == HttpURLConnection.HTTP_CREATED) ? conn.getInputStream() : conn.getErrorStream(),
                        code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            pair = Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }
        return pair;
    }

    /**
     * Writes one part per param, then, if file is non-null, a single part under key with a fixed
     * filename and an image/jpeg type, then the closing boundary. params must be non-null here,
     * unlike in post.
     */
    public static Pair<InputStream, Integer> postMultipartBytes(String url, Map<String, String> params,
            String key, byte[] file) {
        try {
            URL mUrl = new URL(url);
            HttpURLConnection conn = openConnection(mUrl);
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            StringBuffer strBuf = new StringBuffer();
            Iterator<Entry<String, String>> iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, String> entry = iter.next();
                String inputName = entry.getKey();
                String inputValue = entry.getValue();
                strBuf.append("--").append(MULTIPART_FORM_BOUNDARY).append("\r\n");
                strBuf.append("Content-Disposition: form-data; ");
                strBuf.append("name=\"" + inputName + "\"");
                strBuf.append("\r\n");
                strBuf.append("\r\n");
                // Turns the UTF-8 bytes into one char per byte, because writeBytes later keeps
                // only the low byte of each char. Example: é is the two UTF-8 bytes C3 A9; they
                // become two chars and are sent again as C3 A9.
                strBuf.append(new String(inputValue.getBytes("UTF-8"), "ISO-8859-1"));
                strBuf.append("\r\n");
            }

            conn.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; " + "boundary="
                    + MULTIPART_FORM_BOUNDARY);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // The whole header text is built first, because the request method and headers must be
            // set before the connection opens.
            conn.connect();
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // Header lines and field names are written one byte per char, so only the param
            // values, converted above, keep non-ASCII text intact.
            out.writeBytes(strBuf.toString());
            if(file != null) {
                strBuf = new StringBuffer();
                strBuf.append("--").append(MULTIPART_FORM_BOUNDARY).append("\r\n").append(
                        "Content-Disposition: form-data; name=\"" + key + "\"" + "; filename=\"" + "dummy.jpg"
                        + "\"").append("\r\n").append("Content-Type: image/jpeg").append(
                        "\r\n").append("Content-Transfer-Encoding: binary").append("\r\n").append("\r\n");
                out.writeBytes(strBuf.toString());
                out.write(file);
                out.writeBytes("\r\n");
            }
            // The final boundary ends with "--", which closes the multipart body.
            out.writeBytes("--" + MULTIPART_FORM_BOUNDARY + "--" + "\r\n");
            out.flush();
            out.close();
            // The status chooses the stream as in get; the later getResponseCode calls return the
            // same status as code.
            int code = conn.getResponseCode();
            Pair<InputStream, Integer> pair;
            if(code == HttpURLConnection.HTTP_NO_CONTENT) {
                pair = Pair.create(null, code);
            } else {
                pair = Pair.create(
                        (code == HttpURLConnection.HTTP_OK ||
                         conn.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED ||
                         conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) ? conn.getInputStream() : conn.getErrorStream(),
                        code);
            }
            return pair;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception has been caught.
        return Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
    }

    /**
     * Files with an empty path or no file at that path are skipped silently. A read or decrypt
     * error midway aborts the request, which is then reported as 408.
     */
    public static Pair<InputStream, Integer> postMultipartFiles(String url, Map<String, String> params,
            ArrayList<FormFile> files) {
        try {
            URL mUrl = new URL(url);
            HttpURLConnection conn = openConnection(mUrl);
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            StringBuilder strBuf = new StringBuilder();
            Iterator<Entry<String, String>> iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, String> entry = iter.next();
                String inputName = entry.getKey();
                String inputValue = entry.getValue();
                strBuf.append("--").append(MULTIPART_FORM_BOUNDARY).append("\r\n");
                strBuf.append("Content-Disposition: form-data; ");
                strBuf.append("name=\"" + inputName + "\"");
                strBuf.append("\r\n");
                strBuf.append("\r\n");
                strBuf.append(new String(inputValue.getBytes("UTF-8"), "ISO-8859-1"));
                strBuf.append("\r\n");
            }

            conn.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; " + "boundary="
                    + MULTIPART_FORM_BOUNDARY);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Chunked mode sends the body in 1024-byte chunks as it is written, instead of
            // buffering all of it to work out a Content-Length, so large files need not fit in
            // memory.
            conn.setChunkedStreamingMode(1024);
            conn.connect();
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(strBuf.toString());
            for(FormFile f : files) {
                // Reset for each file, because the params text has already been written.
                strBuf = new StringBuilder();
                if(TextUtils.isEmpty(f.path)) {
                    continue;
                }
                File file = new File(f.path);
                if(!file.exists()) {
                    continue;
                }
                // The filename is URL-encoded, so spaces become "+", while the field name and MIME
                // type are written as given.
                strBuf.append("--").append(MULTIPART_FORM_BOUNDARY).append("\r\n").append(
                        "Content-Disposition: form-data; ").append(
                        "name=\"" + f.name + "\"; filename=\"" + URLEncoder.encode(f.fileName, "UTF-8") + "\"").append(
                        "\r\n").append("Content-Type: " + f.mimeType).append("\r\n").append(
                        "Content-Transfer-Encoding: binary").append("\r\n").append("\r\n");
                out.writeBytes(strBuf.toString());
                // Encrypted files are decrypted while they are read, using the cipher and key from
                // FileEncryptor, so the decrypted bytes are what the server receives.
                if(f.encrypted) {
                    InputStream is = null;
                    CipherInputStream cis = null;
                    try {
                        is = new FileInputStream(file);
                        Cipher cipher = FileEncryptor.createCipher(FileEncryptor.getAesKey(), Cipher.DECRYPT_MODE);
                        cis = new CipherInputStream(is, cipher);
                        BufferedInputStream bis = new BufferedInputStream(cis);
                        byte[] buffer = new byte[1024];
                        int length = 0;
                        while ((length = bis.read(buffer, 0, buffer.length)) != -1) {
                            out.write(buffer, 0, length);
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                        // Rethrown so that the outer catch aborts the whole request; the finally
                        // block still closes both streams first.
                        throw e;
                    } finally {
                        if (cis != null) {
                            try {
                                cis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }else {
                    // Plain files are copied in 1024-byte reads straight into the request body.
                    InputStream is = null;
                    try {
                        is = new FileInputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(is);
                        byte[] buffer = new byte[1024];
                        int length = 0;
                        while ((length = bis.read(buffer, 0, buffer.length)) != -1) {
                            out.write(buffer, 0, length);
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
                // This CRLF ends the file content before the next boundary line.
                out.writeBytes("\r\n");
            }
            // Sent even when every file was skipped, so the body stays well formed with only the
            // params.
            out.writeBytes("--" + MULTIPART_FORM_BOUNDARY + "--" + "\r\n");
            out.flush();
            out.close();
            int code = conn.getResponseCode();
            Pair<InputStream, Integer> pair;
            if(code == HttpURLConnection.HTTP_NO_CONTENT) {
                pair = Pair.create(null, code);
            } else {
                pair = Pair.create(
                        (code == HttpURLConnection.HTTP_OK ||
                        conn.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED ||
                        conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) ? conn.getInputStream() : conn.getErrorStream(),
                        code);
            }
            return pair;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, including a file read or decrypt failure rethrown
        // above.
        return Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
    }

}

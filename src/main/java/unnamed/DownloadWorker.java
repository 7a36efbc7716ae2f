package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Downloads the target's URL to its file path, resuming from an existing file when the server
 * supports ranges. Data is written through an AES cipher stream.
 */
public class DownloadWorker implements Runnable {
    /**
     * The states reported to the download target.
     */
    static final int STATE_ERROR = -1;
    static final int STATE_STARTED = 0;
    static final int STATE_CONNECTED = 1;
    static final int STATE_PROGRESS = 2;
    static final int STATE_COMPLETED = 3;
    static final int STATE_CANCELLED = 4;

    /**
     * The size of the byte array used to read bytes from the input stream.
     * 2K
     */
    private static final int BUFFER_SIZE = 2 * 1024;

    /**
     * Milliseconds between progress samples.
     */
    private static final int PROGRESS_INTERVAL_MS = 125;

    final DownloadTarget target;

    DownloadWorker(DownloadTarget target) {
        this.target = target;
    }

    @Override
    public void run() {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        // The thread is recorded so stopTask can interrupt this download.
        target.setThread(Thread.currentThread());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            // Before continuing, checks to see that the Thread hasn't been
            // interrupted
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            target.setState(STATE_STARTED);
            HttpURLConnection connection = null;

            try {
                connection = HttpUtil.openConnection(target.getUrl());

                long downloadedBytes = 0;

                File file = new File(target.getFilePath());

                // The file is encrypted as one stream, so an existing file's decrypted length
                // becomes the resume offset. For example, 1000 bytes downloaded before send
                // "Range: bytes=1000-".
                byte[] downloaded = null;
                if (file.exists()){
                    downloaded = FileEncryptor.loadBytes(file, true);
                    downloadedBytes = downloaded != null ? downloaded.length : 0;
                    connection.setAllowUserInteraction(true);
                    connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                }
                if (Thread.interrupted()) throw new InterruptedException();

                //Get Input Stream
                inputStream = connection.getInputStream();
                if (Thread.interrupted()) throw new InterruptedException();

                String contentrange = connection.getHeaderField("content-range");
                if (contentrange != null) {
                    // For "bytes 1000-4999/5000", dropping the first 6 characters leaves
                    // "1000-4999/5000", and the offset becomes 1000.
                    String[] bytes = contentrange.substring(6).split("-");
                    downloadedBytes = Long.valueOf(bytes[0]);
                }

                // No Content-Range means the server sent the whole body, so the partial file is
                // removed and the count restarts at 0.
                if (contentrange == null && file.exists()){
                    // Nguồn không hỗ trợ resume download, bắt đầu lại từ đầu
                    file.delete();
                    downloadedBytes = 0;
                }

                int contentLength = connection.getContentLength();
                // Content-Length covers only the remaining bytes. For example, 4000 remaining plus
                // 1000 already on disk gives a total of 5000.
                long totalBytes = contentLength + downloadedBytes;

                target.setTotalBytes(totalBytes); // Saves the work size
                target.setState(STATE_CONNECTED); // Sets the state to connected
                //Get file
                inputStream = new BufferedInputStream(inputStream);
                OutputStream output;
                // A resumed download writes the file again through one cipher stream: first the
                // bytes downloaded before, then the rest.
                output = new FileOutputStream(target.getFilePath());
                Cipher ci = FileEncryptor.createCipher(FileEncryptor.getAesKey(), Cipher.ENCRYPT_MODE);
                outputStream = new CipherOutputStream(output, ci);
                if (downloadedBytes > 0) {
                    outputStream.write(downloaded, 0, (int) downloadedBytes);
                }

                byte data[] = new byte[BUFFER_SIZE];
                int countWriting;
                long timeSinceLastSample = System.currentTimeMillis();

                while ((countWriting = inputStream.read(data, 0, BUFFER_SIZE)) >= 0) {
                    // Writes the byte array buffer to the file output stream.
                    outputStream.write(data, 0, countWriting);

                    // Increments the downloaded bytes count.
                    downloadedBytes += countWriting;
                    // Reports the new progress to the target.
                    long currentTime = System.currentTimeMillis();
                    // Progress is reported at most once every 125 ms.
                    if (currentTime - timeSinceLastSample >= PROGRESS_INTERVAL_MS) {
                        target.setDownloadedBytes(downloadedBytes);
                        target.setState(STATE_PROGRESS);
                        timeSinceLastSample = currentTime;
                    }
                    // Interruption is checked after every chunk, so stopTask takes effect within
                    // one read.
                    if (Thread.interrupted()) throw new InterruptedException();
                }
                outputStream.flush();
            }finally {
                if(outputStream != null){
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null){
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (Thread.interrupted()) throw new InterruptedException();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    inputStream = null;
                }
            }
            target.setState(STATE_COMPLETED);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                target.setState(STATE_CANCELLED);
            } else if (e instanceof IOException) {
                target.setState(STATE_ERROR);
            } else {
                target.setState(STATE_ERROR);
            }
        } finally {
            target.setThread(null);
            // Clears the flag so a pooled thread does not start its next task already interrupted.
            Thread.interrupted(); // Clears the Thread's interrupt flag
        }
    }

    interface DownloadTarget {

        void setState(int state);

        void setDownloadedBytes(long downloadedBytes);

        void setTotalBytes(long totalBytes);

        void setThread(Thread currentThread);

        String getFilePath();

        URL getUrl();

        long getTotalBytes();

        long getDownloadedBytes();
    }

}

package de.evlator.net.http;

import androidx.annotation.NonNull;

import de.evlator.io.FileManager;
import de.evlator.io.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpClientFileDownloadTask extends HttpClientStreamTask {

    @NonNull
    private final File aFile;

    public HttpClientFileDownloadTask(@NonNull File file) {
        aFile = file;
    }

    /**
     * The body goes to a temp file first, so aFile is replaced only after everything was written
     * and closed. A failed close or move deletes the temp file and sets FailureProcessing. An
     * IOException from pump propagates after the stream is closed and the temp file is deleted.
     */
    @Override
    public void onProcess(InputStream inputStream) throws IOException {
        // With no temp file available, the task fails straight away.
        final File temp = FileManager.getInstance().createTempFile();
        if (temp != null) {
            boolean ok;
            final OutputStream os = new FileOutputStream(temp);
            try {
                StreamUtil.pump(inputStream, os);
                ok = true;
            } catch (IOException e) {
                // the stream is closed in finally; an open file can be deleted
                FileManager.deleteRecursive(temp);
                throw e;
            } finally {
                try {
                    os.close();
                    ok = true;
                } catch (IOException e) {
                    ok = false;
                }
            }
            if (ok) {
                if (FileManager.move(temp, aFile, true)) {
                    return;
                }
            }
            FileManager.deleteRecursive(temp);
        }

        setErrorState(HttpClientTaskState.FailureProcessing);
    }

}

/*
 * Opens a file as a FileInputStream whose available() always reports a fixed limit, no matter how
 * many bytes have been read.
 */
package app.cast.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class LimitedFileInputStream extends FileInputStream {
 	
    public final long myRemaining;

    public LimitedFileInputStream(HttpServer server, File file, long limit) throws FileNotFoundException {
        super(file);
        myRemaining = limit;
    }
    
    @Override
    public int available() {
        // The long is narrowed to int, so the result matches the limit only when the limit fits in
        // an int.
        return (int) myRemaining;
    }
}

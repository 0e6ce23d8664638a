/*
 * FileInputStream whose available() always reports the length passed at construction, narrowed to
 * int, however much has been skipped or read; DlnaRequestHandler sets it to the size of the
 * requested range.
 */
package app.dlna;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class LimitedFileInputStream extends FileInputStream {
        public final long length;

        public LimitedFileInputStream(DlnaRequestHandler handler, File file, long length) throws FileNotFoundException {
            super(file);
            this.length = length;
        }

        @Override
        public int available() {
            return (int) this.length;
        }
    }

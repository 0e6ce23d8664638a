/*
 * Runnable that shows the service's txt_update_message string as a long toast; it must run on a
 * thread with a Looper, as Toast requires.
 */
package app.dlna;

import android.widget.Toast;

import com.selvaro.icastsdk.R;
import com.selvaro.icastsdk.capture.MirClientService;

public class UpdateToastTask implements Runnable {
        public final MirClientService service;

        public UpdateToastTask(MirClientService service) {
            this.service = service;
        }

        @Override
        public void run() {
            Toast.makeText(
                    this.service,
                    this.service.getString(R.string.txt_update_message),
                    Toast.LENGTH_LONG).show();
        }
    }

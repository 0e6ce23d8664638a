/*
 * Runnable that shows the update message as a long toast, using the owning CommandCallback's
 * service as context; Toast needs a thread with a Looper, such as one a Handler posts to.
 */
package app.dlna;

import android.widget.Toast;

import com.selvaro.icastsdk.R;

public class ServiceUpdateToast implements Runnable {

        public final CommandCallback owner;

        public ServiceUpdateToast(CommandCallback owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            Toast.makeText(
                    owner.service,
                    owner.service
                            .getString(R.string.txt_update_message),
                    Toast.LENGTH_LONG).show();
        }
    }

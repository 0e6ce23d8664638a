/*
 * Timeout for a search round posted by restartSearch: while ready is true it reports a search
 * error, otherwise it posts completion, which requires the connector to be a CastController.
 */
package app.dlna;

public class ReconnectTask implements Runnable {
        public final DlnaConnector connector;

        public ReconnectTask(DlnaConnector connector) {
            this.connector = connector;
        }

        @Override
        public void run() {
            if (connector.ready) {
                connector.onSearchError();
            } else {
                CastController controller = (CastController) connector;
                controller.handler.post(new SearchCompleteNotifier(controller));
            }
        }
    }

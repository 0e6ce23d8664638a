package app.dlna;

import app.cast.search.RendererCallbacks;

public class DlnaSearchListener implements RendererCallbacks.RendererCallback {
        public final DlnaConnector connector;

        public DlnaSearchListener(DlnaConnector connector) {
            this.connector = connector;
        }
    }

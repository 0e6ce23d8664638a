/*
 * Renderer search callback tied to its connector, which SearchServiceConnection registers on the
 * search binder at most once.
 */
package app.dlna;

import app.cast.search.RendererCallbacks;

public class DlnaSearchListener implements RendererCallbacks.RendererCallback {
        public final DlnaConnector controller;

        public DlnaSearchListener(DlnaConnector connector) {
            this.controller = connector;
        }
    }

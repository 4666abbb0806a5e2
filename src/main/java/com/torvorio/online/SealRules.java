/*
 * Decides which request paths ElvenSeal blocks: only paths that start with Capacitor's file or
 * content route prefixes, which MainActivityTest expects to be answered with 404.
 */
package com.torvorio.online;

import com.getcapacitor.Bridge;

/** The paths that ElvenSeal keeps from the page. */
final class SealRules {

    private SealRules() {}

    /**
     * True for Capacitor's native file and content routes: through them a page could read files
     * of the device, the app's own data included. False for everything else, null included.
     */
    static boolean closed(String path) {
        return path != null
                && (path.startsWith(Bridge.CAPACITOR_FILE_START) || path.startsWith(Bridge.CAPACITOR_CONTENT_START));
    }
}

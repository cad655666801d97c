/*
 * Handles a GET by clearing the licence preferences node and flushing it, then reports the
 * remaining fixes of the licence store kept in the servlet context. If the backing store fails,
 * the request ends with status 500 and the stack trace as the body, and the store is never looked
 * up.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.licence.PerFixLicenceStore;
import com.talvolor.bliss.licence.PreferencesLicenceStorage;

import java.io.IOException;
import java.util.prefs.BackingStoreException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Removes every installed licence: clears the preferences node that holds the licence store.
 */
public class ClearLicenceServlet extends BlissClientHttpServlet {

    /**
     * Name of the servlet context attribute that holds the licence store; it is package visible,
     * so other classes in this package can use the same key.
     */
    static final String CTX_LICENCE_STORE = "ctxLicenceStore";

    private final ServletContext ctx;

    public ClearLicenceServlet(final ServletContext ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/plain");
        try {
            // clear removes the node's keys and flush then writes that change to the backing
            // store, so a failure in either step leads to the 500 branch.
            PreferencesLicenceStorage.ROOT_NODE.clear();
            PreferencesLicenceStorage.ROOT_NODE.flush();
        } catch (final BackingStoreException e) {
            response.setStatus(500);
            e.printStackTrace(response.getWriter());
            return;
        }
        // This is null when nothing is stored under the key, and the reply then says unknown
        // instead of failing.
        final PerFixLicenceStore licenceStore = (PerFixLicenceStore) ctx.getAttribute(CTX_LICENCE_STORE);
        response.setStatus(200);
        response.getWriter().write("Licences cleared; remaining fixes: "
                + (licenceStore == null ? "unknown" : licenceStore.remainingFixesAsString()));
        response.flushBuffer();
    }
}

package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.platform.lookup.mapdb.MapDbLookupService;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Dumps out the releases that the user linked explicitly to albums: the explicit linked releases store of
 * the client's working files, read only.
 */
public class LinkedReleasesDumpTextServlet extends BlissClientHttpServlet {

    public LinkedReleasesDumpTextServlet(final ServletContext ctx) {
        super(ctx);
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/plain");
        response.setStatus(200);
        dump(response.getWriter(), getClient());
        response.flushBuffer();
    }

    static void dump(final PrintWriter writer, final Client client) {
        final File file = client.getWorkingFiles().explicitLinkedReleasesFile();
        if (!file.isFile()) {
            writer.println("No linked releases at " + file.getAbsolutePath());
        } else {
            // Read only and without memory mapping, which can't map a file it may not extend.
            final DB db = DBMaker.newFileDB(file).readOnly().make();
            try {
                final String name = MapDbLookupService.ExplicitReleasesHtree();
                if (db.exists(name)) {
                    for (final Map.Entry<Object, Object> entry : db.getHashMap(name).entrySet()) {
                        writer.println(entry.getKey() + " -> " + entry.getValue());
                    }
                }
            } finally {
                db.close();
            }
        }
        writer.flush();
    }
}

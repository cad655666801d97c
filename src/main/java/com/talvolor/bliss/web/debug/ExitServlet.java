package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.main.Shutdowner;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stops the whole program through the shutdowner in the servlet context, once the answer has gone out.
 */
public class ExitServlet extends HttpServlet {

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        final Shutdowner shutdowner = (Shutdowner) getServletContext().getAttribute(BlissClientHttpServlet.CTX_SHUTDOWNER);
        response.setContentType("text/plain");
        if (shutdowner == null) {
            response.setStatus(500);
            response.getWriter().write("No shutdowner");
            return;
        }
        response.setStatus(200);
        response.getWriter().write("Exiting");
        response.flushBuffer();
        // The shutdown stops this server too, so it runs outside the request.
        new Thread(shutdowner::shutdown, "debug exit").start();
    }
}

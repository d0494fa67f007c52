// Stand-in for the host's pages that tell a running app server: its server status servlet (body
// ServiceDeskServerRunning) and its start page, both answering 200 while the server runs.
package com.adventnet.servicedesk.server.utils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDServerStatusServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(SDServerStatusServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOGGER.log(Level.INFO, "Server status asked at {0}", request.getRequestURI());
		response.setContentType("text/plain");
		response.getWriter().write("ServiceDeskServerRunning");
	}
}

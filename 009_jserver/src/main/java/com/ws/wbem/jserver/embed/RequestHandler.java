package com.ws.wbem.jserver.embed;

import com.sun.net.httpserver.HttpHandler;

/**
 * Handles the HTTP requests of a protocol on each of its listening ports, e.g. the CIM-XML
 * operations that a ClientProtocolAdapter decodes, runs and answers.
 */
public interface RequestHandler extends HttpHandler {
}

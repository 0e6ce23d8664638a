/*
 * Accepts incoming sockets for the HTTP server on its own thread and gives each connection to a
 * new server-bound ConnectionHandler.
 */
package app.cast.search;

import java.io.IOException;
import java.net.Socket;

public class ConnectionAcceptor implements Runnable {
	
	public final HttpServer server;

	public ConnectionAcceptor(final HttpServer server) {
		this.server = server;
	}

	@Override
    public void run() {
        // The running flag is checked again after each accept or accept failure.
        while (HttpServer.isRunning(server)) {
            try {
                Socket socket = HttpServer.getServerSocket(server).accept();
                // An IOException is swallowed, so the loop goes on while the server is running.
                server.new ConnectionHandler(socket);
            } catch (IOException ioe) {
            }
        }
    }
}

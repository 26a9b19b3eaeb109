/*
 * Fills a header from a socket. The client address and port are always set. The server endpoint's
 * source address and port, and the context label, are added only when those objects are non-null.
 */
package com.soldanor.connection;

import java.net.Socket;
import com.soldanor.io.request.Context;

class SocketHeaderWriter extends HeaderWriter {
	
	final Socket socket;
	final com.soldanor.net.socket.RemoteEndpoint endpoint;
	final Context settings;
	final  LoggerFactory owner;
	
	SocketHeaderWriter(final  LoggerFactory owner, Socket socket, com.soldanor.net.socket.RemoteEndpoint endpoint, Context settings) {
		super(owner, null);
		
		this.owner = owner;
		this.socket = socket;
		this.endpoint = endpoint;
		this.settings = settings;
	}
	
  
	@Override
	protected void fillHeader(HeaderBuilder headerFiller) {
		// The socket is read here without a null check, so a writer must be built with a non-null
		// socket.
		headerFiller.setClientAddress(socket.getInetAddress(), socket.getPort());
		if (endpoint != null) headerFiller.setServerEndpoint(endpoint.getSourceAddress(), endpoint.getSourcePort());
		if (settings != null) headerFiller.setContextLabel(settings.label);
	}
	
  
	@Override
	protected boolean isApplicable() {
		// Always applicable, so the header is filled whenever this writer is asked.
		return true;
	}
	
	 
}

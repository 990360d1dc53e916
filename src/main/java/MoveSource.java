import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The link to the partner phone, a socket connection through Connector. A URL without a host
 * ("socket://:7070") listens for the partner, any other URL connects to it. The connection opens
 * on its own thread, so the waiting screen keeps running; bytes sent before it is open wait in
 * pending and go first once it opens, and are dropped if the link is closed before that.
 */
final class MoveSource implements Runnable {

	private final String url;
	private final boolean server;

	private StreamConnectionNotifier notifier;
	private StreamConnection connection;
	private DataInputStream in;
	private OutputStream out;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private boolean closed;

	MoveSource(String url) {
		this.url = url;
		// a ':' right after "://" means the URL names no host
		server = url.indexOf("://:") >= 0;
		new Thread(this).start();
	}

	public void run() {
		try {
			StreamConnection c;
			if(server) {
				StreamConnectionNotifier n = (StreamConnectionNotifier) Connector.open(url);
				synchronized(this) {
					notifier = n;
				}
				// a close that came first finds no notifier to close, so it is closed here
				if(isClosed()) n.close();
				c = n.acceptAndOpen();
			} else {
				c = null;
				// the partner may not listen yet: try again until it does or the link is closed
				while(c == null && !isClosed()) {
					try {
						c = (StreamConnection) Connector.open(url);
					} catch(IOException e) {
						Thread.sleep(500);
					}
				}
				if(c == null) return;
			}
			synchronized(this) {
				if(closed) {
					c.close();
					return;
				}
				connection = c;
				in = c.openDataInputStream();
				out = c.openOutputStream();
				out.write(pending.toByteArray());
				out.flush();
			}
		} catch(Exception e) {
			if(!isClosed()) e.printStackTrace();
		}
	}

	final boolean isServer() {
		return server;
	}

	private synchronized boolean isClosed() {
		return closed;
	}

	/**
	 * True when bytes from the partner are waiting to be received.
	 */
	final synchronized boolean hasMessage() {
		try {
			return in != null && in.available() > 0;
		} catch(IOException e) {
			return false;
		}
	}

	final void send(byte[] data) {
		OutputStream o;
		synchronized(this) {
			if(out == null) {
				if(!closed) pending.write(data, 0, data.length);
				return;
			}
			o = out;
		}
		try {
			o.write(data);
			o.flush();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills data with the next data.length bytes from the partner.
	 */
	final void receive(byte[] data) {
		DataInputStream i;
		synchronized(this) {
			i = in;
		}
		try {
			i.readFully(data);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	final void close() {
		synchronized(this) {
			closed = true;
		}
		try {
			if(in != null) in.close();
			if(out != null) out.close();
			if(connection != null) connection.close();
			if(notifier != null) notifier.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}

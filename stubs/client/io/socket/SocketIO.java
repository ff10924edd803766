/*
 * Stand-in for the old io.socket client's SocketIO (that client is not to be had): the members
 * SocketClient calls, handed on to io.socket:socket.io-client 1.0.2. Events of any name reach
 * IOCallback.on through the Manager's "packet" event.
 */
package io.socket;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.parser.Packet;
import io.socket.parser.Parser;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

public class SocketIO {
	private final Socket socket;

	public SocketIO(String url) throws MalformedURLException {
		try {
			IO.Options options = new IO.Options();
			options.forceNew = true;
			options.reconnection = false;
			socket = IO.socket(url, options);
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
	}

	public SocketIO(String url, IOCallback callback) throws MalformedURLException {
		this(url);
		connect(callback);
	}

	public void connect(final IOCallback callback) {
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			public void call(Object... args) {
				callback.onConnect();
			}
		});
		socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			public void call(Object... args) {
				callback.onDisconnect();
			}
		});
		socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
			public void call(Object... args) {
				Throwable cause = args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null;
				callback.onError(new SocketIOException("connect error", cause));
			}
		});
		socket.io().on(Manager.EVENT_PACKET, new Emitter.Listener() {
			public void call(Object... args) {
				Packet<?> packet = (Packet<?>) args[0];
				if (packet.type != Parser.EVENT || !(packet.data instanceof JSONArray)) {
					return;
				}
				JSONArray data = (JSONArray) packet.data;
				try {
					Object[] eventArgs = new Object[data.length() - 1];
					for (int i = 1; i < data.length(); i++) {
						eventArgs[i - 1] = data.get(i);
					}
					// Always hands on a null acknowledge and never calls onMessage, unlike the old
					// io.socket client, which passes an acknowledge when the server asks for one.
					callback.on(data.getString(0), null, eventArgs);
				} catch (JSONException e) {
					callback.onError(new SocketIOException("bad event", e));
				}
			}
		});
		socket.connect();
	}

	public void emit(String event, final IOAcknowledge ack, Object... args) {
		socket.emit(event, args, ack == null ? null : new Ack() {
			public void call(Object... reply) {
				ack.ack(reply);
			}
		});
	}

	public void emit(String event, Object... args) {
		socket.emit(event, args);
	}

	public boolean isConnected() {
		return socket.connected();
	}

	public void disconnect() {
		socket.disconnect();
	}
}

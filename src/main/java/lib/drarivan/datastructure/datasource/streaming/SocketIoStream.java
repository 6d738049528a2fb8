/*
 * Adapts a socket.io client Socket into a LiveDataSource. The constructor registers a listener for
 * each lifecycle event and for "message". Each listener first reports to the base class
 * (notifyError, notifyConnected, notifyMessage and so on), then calls a hook that does nothing
 * unless a subclass overrides it. start2 and stop drive the connection. Subscription changes from
 * the base class become emits through the two abstract methods, and all of these share the one
 * socket held in the field.
 */
package lib.drarivan.datastructure.datasource.streaming;

import app.model.Identifier;
import app.model.KeyValueMap;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

public abstract class SocketIoStream extends LiveDataSource {

    private Socket socket;

    public Socket getSocket() {
        return socket;
    }

    /**
     * Returns the first event argument as text, or null when the event carries none; any further
     * arguments are dropped, so the notify calls only see args[0].
     */
    public String argToString(Object ... args) {
        return args.length==0?null:args[0].toString();
    }

    @Override
    public void start2() {
        // Runs connect() and resubscribe() only while connected() is false, so calling start2 again does not
        // repeat them.
        if (!socket.connected()) {
            // Initialize the connection.
            socket.connect();
            resubscribe();
        }
    }

    @Override
    public void stop() {
        // disconnect() is called only while connected() is true.
        if (socket.connected()) {
            socket.disconnect();
        }
    }

    /**
     * Subclasses turn one subscription into the emit their server expects; the socket passed in is
     * always the field, so every call uses the same connection.
     */
    protected abstract void emitSubscribe(Socket socket, Identifier symbol, KeyValueMap options);
    protected abstract void emitUnsubscribe(Socket socket, Identifier symbol, KeyValueMap options);

    @Override
    protected void onSubscribe(Subscription... subs) {
        for (Subscription sub : subs) {
            emitSubscribe(socket, sub.getSymbol(), sub.getOptions());
        }
    }

    @Override
    protected void onUnsubscribe(Subscription... subs) {
        for (Subscription sub : subs) {
            emitUnsubscribe(socket, sub.getSymbol(), sub.getOptions());
        }
    }

    /**
     * These hooks run after the matching notify call, receive the raw event arguments and are
     * empty, so a subclass overrides only the ones it needs.
     */
    protected void onError(Socket socket, Object ... args) {
    }

    protected void onConnectError(Socket socket, Object ... args) {
    }

    protected void onConnect(Socket socket, Object ... args) {
    }

    protected void onReconnect(Socket socket, Object ... args) {
    }

    protected void onDisconnect(Socket socket, Object ... args) {
    }

    protected void onMessage(Socket socket, Object ... args) {
    }

    /**
     * Registers every listener before returning but does not call connect(), which waits for
     * start2. Any exception while wiring is printed and swallowed, so the object is still built,
     * possibly with fewer listeners.
     */
    public SocketIoStream(String id, Socket socket) {
        try {
            this.socket = socket;
            setIdentity(id, "socket.io");
            socket.on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    notifyError(argToString(args));
                    onError(socket, args);
                }
            });

            socket.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    notifyError(argToString(args));
                    onConnectError(socket, args);
                }
            });

            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    notifyConnected();
                    onConnect(socket, args);
                }
            });
            socket.on("reconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    notifyRecovered();
                    onReconnect(socket, args);
                }
            });
            socket.on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    notifyReconnected();
                    onDisconnect(socket, args);
                }
            });

            socket.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    notifyMessage(argToString(args));
                    onMessage(socket, args);
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
        }

    }
}

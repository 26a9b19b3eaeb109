package com.soldanor.session.bind;

import com.soldanor.io.request.ConnectionState;
import com.soldanor.io.request.PackingHint;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.io.request.SendCallback;
import com.soldanor.io.request.SendContext;
import com.soldanor.io.request.TraceSettings;
import com.soldanor.connection.Logger;
import com.soldanor.connection.LoggerFactory;
import com.soldanor.p.text.MessageWriter;
import com.soldanor.p.text.Token;

/**
 * Base class of the sinks that collect the data to be sent on a connection.
 */
public abstract class BufferedSink {

    /**
     * Taken from the trace settings at class initialization.
     */
    public static final boolean traceEnabled;

    private static final LoggerFactory encoder;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        // each character is XOR-ed with a position-dependent key
        while (index < chars.length) {
            int key;
            switch (index % 7) {
            case 0:
                key = 35; break;
            case 1:
                key = 35; break;
            case 2:
                key = 60; break;
            case 3:
                key = 90; break;
            case 4:
                key = 120; break;
            case 5:
                key = 53; break;
            default:
                key = 50;
            }
            chars[index] = (char) (chars[index] ^ (72 ^ key));
            index++;
        }
        final String name = new String(chars).intern();
        traceEnabled = TraceSettings.current.enabled;
        encoder = Logger.getFactory( name );
    }

    /**
     * The underlying connection object to send the data.
     */
    public final RequestInfo connection;

    public final boolean reliable;

    /**
     * A logger obtained for the state of the underlying connection.
     */
    protected final Logger buffer;

    /**
     * Used by the <code>close</code> method.
     */
    private boolean closed = false;

    /**
     * Constructor for the connection/session sink.
     * 
     * @param connection Underlying connection object to send the data.
     * @param reliable Flag kept in the <code>reliable</code> field.
     */
    protected BufferedSink(RequestInfo connection, boolean reliable) {
        
        super();
        
        this.connection = connection;
        this.reliable = reliable;
        this.buffer = encoder.forState(connection.getState());
    }

    /**
     * Marks this sink as closed.
     */
    public void close() {
        
        closed = true;
    }

    /**
     * Checks whether this sink is closed.
     * 
     * @return True if this sink was closed with the close method. 
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Appends a value to the data that are destined to the client application.
     * 
     * @param value The value to append.
     */
    public abstract void appendBytes(Token value);

    /**
     * Appends a set of values wrapped into a MessageWriter to the data
     * that are destined to the client application.
     * 
     * @param value The values to append in a writer.
     */
    public abstract void appendWriter(MessageWriter value);

    /**
     * Appends a string value to the data that are destined to the client
     * application.
     * 
     * @param value The string value to append.
     */
    public abstract void appendText(String value);

    public abstract boolean handleRequest(boolean forced, SendCallback lsn, PackingHint packing);

    public boolean hasCapacity(SendCallback cxt, PackingHint packing) {
        return connection.canSend(cxt, packing);
    }

    public boolean hasRoom(SendContext cxt, PackingHint packing) {
        return connection.hasRoom(cxt, packing);
    }

    public void flushBuffer() {
        connection.flush();
    }

    public abstract long getSize();

    public abstract long getFlushedSize();

    public abstract long getPendingSize();

    /**
     * Returns the state of the underlying connection.
     * 
     * @return The state of the underlying connection.
     */
    public ConnectionState getState() {
        return connection.getState();
    }

    public abstract long advance(long bytes);

    public abstract long skip(long bytes);

    public abstract boolean isBuffered();

    public abstract boolean isDropping();

    public abstract void release();

    public abstract void onIdle();

    public abstract void onStart();

    public abstract void onStop();
}

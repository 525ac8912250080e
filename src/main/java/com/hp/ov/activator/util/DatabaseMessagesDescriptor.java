package com.hp.ov.activator.util;

/**
 * One part of a message kept in the table DATABASE_MESSAGE: bytes, or a serialisable object
 * stored serialised, with who stored it.
 */
public class DatabaseMessagesDescriptor {

    final long msgId;
    final Object data;
    final String host;
    final String description;
    final String parName;
    final long jobId;
    final String contentType;
    /** The stored bytes of a part read back from the table. */
    byte[] stored;

    /**
     * @param msgId the message the part belongs to, 0 for a new message
     * @param data a byte[] is kept as bytes, anything else as a serialised object
     */
    public DatabaseMessagesDescriptor(long msgId, Object data, String host, String description, String parName, long jobId, String contentType) {
        this.msgId = msgId;
        this.data = data;
        this.host = host;
        this.description = description;
        this.parName = parName;
        this.jobId = jobId;
        this.contentType = contentType;
    }

    public boolean getMessageIsObject() {
        return !(data instanceof byte[]);
    }

    public Object getMessageObject() {
        return data;
    }

    /**
     * @return the bytes; for a part read back that holds an object, its serialised form
     */
    public byte[] getDatabaseMessage() {
        return stored != null ? stored : (byte[]) data;
    }
}

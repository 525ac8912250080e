package com.hp.ov.activator.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Messages in the table DATABASE_MESSAGE. A message (MSG_ID, drawn from the sequence
 * DATABASE_MESSAGE_SEQ) holds parts, each addressed by an id and a sequence number.
 */
public class DatabaseMessageBean {

    private static final String COLUMNS = "MSG_ID, ID, MSG_SEQUENCE, IS_OBJECT, DATA, HOST, DESCRIPTION, PAR_NAME, JOB_ID, CONTENT_TYPE";

    /**
     * Stores the descriptor's data as the next part with the given id: in a new message when
     * the descriptor's message id is 0, else in that message. Parts with the same id are
     * numbered 0, 1, 2... in the order they are written.
     *
     * @return the message id
     */
    public static long writeDataToDb(Connection conn, DatabaseMessagesDescriptor msg, long id) throws SQLException, WFDBSequenceException, IOException {
        long msgId = msg.msgId;
        if (msgId == 0) {
            try (PreparedStatement st = conn.prepareStatement("SELECT nextval('DATABASE_MESSAGE_SEQ')"); ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    throw new WFDBSequenceException("The sequence DATABASE_MESSAGE_SEQ gave no value");
                }
                msgId = rs.getLong(1);
            }
        }
        int sequence;
        try (PreparedStatement st = conn.prepareStatement("SELECT COALESCE(MAX(MSG_SEQUENCE) + 1, 0) FROM DATABASE_MESSAGE WHERE MSG_ID = ? AND ID = ?")) {
            st.setLong(1, msgId);
            st.setLong(2, id);
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                sequence = rs.getInt(1);
            }
        }
        byte[] data;
        if (msg.getMessageIsObject()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(msg.data);
            }
            data = bytes.toByteArray();
        } else {
            data = (byte[]) msg.data;
        }
        try (PreparedStatement st = conn.prepareStatement("INSERT INTO DATABASE_MESSAGE (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            st.setLong(1, msgId);
            st.setLong(2, id);
            st.setInt(3, sequence);
            st.setString(4, msg.getMessageIsObject() ? "1" : "0");
            st.setBytes(5, data);
            st.setString(6, msg.host);
            st.setString(7, msg.description);
            st.setString(8, msg.parName);
            st.setLong(9, msg.jobId);
            st.setString(10, msg.contentType);
            st.executeUpdate();
        }
        return msgId;
    }

    /**
     * @param contentType only a part of this content type, or any part when null
     * @return the message's first part, or null
     */
    public static DatabaseMessagesDescriptor getDBMsgByMessageId(Connection conn, long msgId, String contentType) throws SQLException, IOException, ClassNotFoundException {
        try (PreparedStatement st = conn.prepareStatement("SELECT " + COLUMNS + " FROM DATABASE_MESSAGE WHERE MSG_ID = ?"
                + " AND (CAST(? AS VARCHAR) IS NULL OR CONTENT_TYPE = ?) ORDER BY ID, MSG_SEQUENCE LIMIT 1")) {
            st.setLong(1, msgId);
            st.setString(2, contentType);
            st.setString(3, contentType);
            return read(st);
        }
    }

    /**
     * @return the part with the given id and sequence number, or null
     */
    public static DatabaseMessagesDescriptor getDBMsgByMessageId(Connection conn, long msgId, long id, int sequence) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement("SELECT " + COLUMNS + " FROM DATABASE_MESSAGE WHERE MSG_ID = ? AND ID = ? AND MSG_SEQUENCE = ?")) {
            st.setLong(1, msgId);
            st.setLong(2, id);
            st.setInt(3, sequence);
            return read(st);
        } catch (IOException | ClassNotFoundException e) {
            throw new SQLException("Unreadable object in message " + msgId + ": " + e, e);
        }
    }

    private static DatabaseMessagesDescriptor read(PreparedStatement st) throws SQLException, IOException, ClassNotFoundException {
        try (ResultSet rs = st.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            byte[] stored = rs.getBytes("DATA");
            Object data = stored;
            if ("1".equals(rs.getString("IS_OBJECT"))) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(stored))) {
                    data = in.readObject();
                }
            }
            DatabaseMessagesDescriptor msg = new DatabaseMessagesDescriptor(rs.getLong("MSG_ID"), data, rs.getString("HOST"),
                    rs.getString("DESCRIPTION"), rs.getString("PAR_NAME"), rs.getLong("JOB_ID"), rs.getString("CONTENT_TYPE"));
            msg.stored = stored;
            return msg;
        }
    }
}

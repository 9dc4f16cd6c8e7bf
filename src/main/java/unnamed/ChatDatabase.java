/*
 * Keeps the client's local cache in a SQLite database through Android's SQLiteOpenHelper.
 * getInstance hands out one helper per application context. Its constructor opens a writable and a
 * readable handle, which all the read and save methods share. getConversation reads a conversation
 * row by conversation id and owner id, then its participants, filling each from the users table
 * when a row exists. saveConversation and saveUser write the same shapes back, first trying an
 * update and inserting only when no row changed.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;

/**
 * The local cache of conversations, their participants, users and messages. MilatroClient reads
 * the conversations table by column index, so its columns keep this order; the column named type
 * holds the channel type.
 */
public class ChatDatabase extends SQLiteOpenHelper {
    /**
     * Read and replaced only inside getInstance, which is synchronized, so concurrent callers see
     * one helper.
     */
    private static ChatDatabase instance;

    private final Context application;
    public SQLiteDatabase readableDatabase;
    public SQLiteDatabase writableDatabase;

    /**
     * One helper per application; the helper of an application that is gone is closed.
     */
    public static synchronized ChatDatabase getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Compared by reference. A different application Context replaces the helper, while
        // repeated calls with the same one reuse it.
        if (instance == null || instance.application != application) {
            if (instance != null) {
                // Closing the old helper releases its open database handles before the new one
                // opens the same file.
                instance.close();
            }
            instance = new ChatDatabase(application);
        }
        return instance;
    }

    private ChatDatabase(Context application) {
        // File name, a null CursorFactory and version 1. onUpgrade is empty, so a higher version
        // number would run it without changing the schema.
        super(application, "milatro_chat.db", null, 1);
        this.application = application;
        // Opening here runs onCreate when the file is new, so the tables exist before any read or
        // save.
        writableDatabase = getWritableDatabase();
        readableDatabase = getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // getConversation's indices follow this order, from id at 0 and local_id at 1 up to
        // extra_data at 28. For example, type is 23 and ended is 24, so inserting a column before
        // the end shifts every later index. The UNIQUE pair allows one row per conversation and
        // owner.
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, local_id TEXT, conversation_id TEXT, name TEXT,"
                + " is_group INTEGER, is_distinct INTEGER, user_id TEXT, created_at INTEGER, last_msg_sender TEXT, last_msg_text TEXT,"
                + " last_msg_type INTEGER, last_msg_seq INTEGER, creator TEXT, last_msg_time INTEGER, last_msg_state INTEGER,"
                + " conversation_type INTEGER, state INTEGER, total_unread INTEGER, last_msg_id TEXT, updated_at INTEGER,"
                + " last_msg_sender_name TEXT, read_time INTEGER, last_msg_custom_data TEXT, type INTEGER, ended INTEGER, oa_id TEXT,"
                + " custom_data TEXT, extra_info TEXT, extra_data TEXT, UNIQUE (conversation_id, user_id))");
        // participants has no owner column, so every owner's copy of one conversation id shares
        // the same member rows. The UNIQUE pair keeps a member from appearing twice.
        db.execSQL("CREATE TABLE participants (conversation_id TEXT, user_id TEXT, role TEXT, UNIQUE (conversation_id, user_id))");
        // user_id is UNIQUE, so each user has at most one cached row. Columns 1 to 12 are the
        // indices getUser reads.
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT UNIQUE, name TEXT, avatar_url TEXT, email TEXT,"
                + " phone TEXT, location TEXT, browser TEXT, platform TEXT, device TEXT, ip_address TEXT, host_name TEXT, user_agent TEXT)");
        // Columns mirror Message's id, clientId, filePath, thumbnail and fileUrl. No index or
        // unique key is set on message_id.
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT, user_id TEXT, file_path TEXT,"
                + " thumbnail TEXT, file_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The owner's conversation with its participants, or null.
     */
    public Conversation getConversation(String conversationId, String userId) {
        // Binds both the conversation id and the owner's id, so the query matches the single row
        // the UNIQUE pair allows.
        Cursor cursor = readableDatabase.rawQuery("SELECT * FROM conversations WHERE conversation_id = ? AND user_id = ?",
                new String[]{conversationId, userId});
        Conversation conversation = null;
        // Only the first row is read. A missing row leaves conversation null, and the method
        // returns before querying participants.
        if (cursor.moveToFirst()) {
            conversation = new Conversation();
            conversation.dbId = cursor.getInt(0);
            conversation.localId = cursor.getString(1);
            conversation.id = cursor.getString(2);
            conversation.setName(cursor.getString(3));
            // Booleans are stored as 0 or 1, and any value other than 1 reads as false.
            conversation.group = cursor.getInt(4) == 1;
            conversation.distinct = cursor.getInt(5) == 1;
            conversation.localOwnerId = cursor.getString(6);
            conversation.createdAt = cursor.getLong(7);
            conversation.lastMsgSender = cursor.getString(8);
            conversation.lastMsgText = cursor.getString(9);
            // Integer columns go through the enums' lookups, so a value with no constant reads
            // back as that enum's default.
            conversation.lastMsgType = Message.Type.getType(cursor.getInt(10));
            conversation.lastMsgSeq = cursor.getInt(11);
            conversation.creator = cursor.getString(12);
            conversation.lastMsgTime = cursor.getLong(13);
            conversation.lastMsgState = Message.State.getState(cursor.getInt(14));
            conversation.type = Conversation.Type.getType(cursor.getInt(15));
            conversation.state = Conversation.State.getState(cursor.getInt(16));
            conversation.totalUnread = cursor.getInt(17);
            conversation.lastMsgId = cursor.getString(18);
            conversation.updatedAt = cursor.getLong(19);
            conversation.lastMsgSenderName = cursor.getString(20);
            conversation.readTime = cursor.getLong(21);
            conversation.lastMsgCustomData = cursor.getString(22);
            conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
            conversation.ended = cursor.getInt(24) == 1;
            conversation.oaId = cursor.getString(25);
            conversation.customData = cursor.getString(26);
            conversation.extraInfo = cursor.getString(27);
            conversation.extraData = cursor.getString(28);
        }
        cursor.close();
        if (conversation == null) {
            return null;
        }
        // A found conversation always gets a list, empty when no members are stored, so callers
        // can iterate it without a null check.
        conversation.participants = new ArrayList<>();
        // Filters by conversation id alone, not owner, and sorts by user id, so members stored as
        // u2, u1, u3 come back as u1, u2, u3.
        Cursor members = readableDatabase.rawQuery("SELECT user_id, role FROM participants WHERE conversation_id = ? ORDER BY user_id",
                new String[]{conversationId});
        while (members.moveToNext()) {
            // A member with no users row still appears as a User holding only its id, so no
            // participant is dropped for lack of profile data.
            User member = getUser(members.getString(0));
            if (member == null) {
                member = new User(members.getString(0));
            }
            // The role comes from the participants row, not from users. A null or unknown role
            // reads as MEMBER.
            member.setRole(User.Role.getRole(members.getString(1)));
            conversation.participants.add(member);
        }
        members.close();
        return conversation;
    }

    /**
     * The stored user, or null.
     */
    public User getUser(String userId) {
        // Index 0 is the autoincrement row id and is skipped. Indices 1 to 12 follow the users
        // table's column order.
        Cursor cursor = readableDatabase.rawQuery("SELECT * FROM users WHERE user_id = ?", new String[]{userId});
        User user = null;
        if (cursor.moveToFirst()) {
            user = new User(cursor.getString(1));
            user.setName(cursor.getString(2));
            user.setAvatarUrl(cursor.getString(3));
            user.setEmail(cursor.getString(4));
            user.setPhone(cursor.getString(5));
            user.setLocation(cursor.getString(6));
            user.setBrowser(cursor.getString(7));
            user.setPlatform(cursor.getString(8));
            user.setDevice(cursor.getString(9));
            user.setIpAddress(cursor.getString(10));
            user.setHostName(cursor.getString(11));
            user.setUserAgent(cursor.getString(12));
        }
        cursor.close();
        return user;
    }

    /**
     * Saves the owner's conversation, its participants and their users. Returns true when the
     * conversation was new to the cache.
     */
    public synchronized boolean saveConversation(Conversation conversation) {
        // Holds every column except the row id. The method is synchronized, as saveUser is, so two
        // saves through this helper cannot interleave their update and insert.
        ContentValues values = new ContentValues();
        // local_id is left out when null, so an update keeps the stored value and an insert leaves
        // the column NULL.
        if (conversation.localId != null) {
            values.put("local_id", conversation.localId);
        }
        values.put("conversation_id", conversation.id);
        values.put("name", conversation.getName());
        values.put("is_group", conversation.group ? 1 : 0);
        values.put("is_distinct", conversation.distinct ? 1 : 0);
        values.put("user_id", conversation.localOwnerId);
        values.put("created_at", conversation.createdAt);
        values.put("last_msg_sender", conversation.lastMsgSender);
        values.put("last_msg_text", conversation.lastMsgText);
        // These getValue calls need the enum fields non-null, which Conversation's defaults
        // provide unless a caller sets them to null.
        values.put("last_msg_type", conversation.lastMsgType.getValue());
        values.put("last_msg_seq", conversation.lastMsgSeq);
        values.put("creator", conversation.creator);
        values.put("last_msg_time", conversation.lastMsgTime);
        values.put("last_msg_state", conversation.lastMsgState.getValue());
        values.put("conversation_type", conversation.type.getValue());
        values.put("state", conversation.state.getValue());
        values.put("total_unread", conversation.totalUnread);
        values.put("last_msg_id", conversation.lastMsgId);
        values.put("updated_at", conversation.updatedAt);
        values.put("last_msg_sender_name", conversation.lastMsgSenderName);
        values.put("read_time", conversation.readTime);
        values.put("last_msg_custom_data", conversation.lastMsgCustomData);
        values.put("type", conversation.channelType.getValue());
        values.put("ended", conversation.ended ? 1 : 0);
        values.put("oa_id", conversation.oaId);
        values.put("custom_data", conversation.customData);
        values.put("extra_info", conversation.extraInfo);
        values.put("extra_data", conversation.extraData);
        // update returns how many rows changed, so 0 means no row existed for this conversation
        // and owner, and the same values are then inserted. For example, the first save of a
        // conversation for an owner returns true and every later save returns false.
        boolean inserted = writableDatabase.update("conversations", values, "conversation_id = ? AND user_id = ?",
                new String[]{conversation.id, conversation.localOwnerId}) == 0;
        if (inserted) {
            writableDatabase.insert("conversations", null, values);
        }
        // A null list leaves the stored members as they are. A non-null list, even an empty one,
        // replaces them all: the delete clears every member row of this conversation id before the
        // list is inserted.
        if (conversation.participants != null) {
            writableDatabase.delete("participants", "conversation_id = ?", new String[]{conversation.id});
            for (User user : conversation.participants) {
                ContentValues member = new ContentValues();
                member.put("conversation_id", conversation.id);
                member.put("user_id", user.getUserId());
                // A null role is stored as SQL NULL and read back later as MEMBER.
                member.put("role", user.getRole() == null ? null : user.getRole().getValue());
                writableDatabase.insert("participants", null, member);
                // Each member's User is also saved, so profile fields that arrive with a
                // conversation refresh the users table. Calling synchronized saveUser while
                // holding this monitor works because Java monitors are reentrant.
                saveUser(user);
            }
        }
        return inserted;
    }

    /**
     * Saves the user's known fields; a null field keeps what the cache had.
     */
    public synchronized void saveUser(User user) {
        ContentValues values = new ContentValues();
        putKnown(values, "user_id", user.getUserId());
        putKnown(values, "name", user.getName());
        putKnown(values, "avatar_url", user.getAvatarUrl());
        putKnown(values, "email", user.getEmail());
        putKnown(values, "phone", user.getPhone());
        putKnown(values, "location", user.getLocation());
        putKnown(values, "browser", user.getBrowser());
        putKnown(values, "platform", user.getPlatform());
        putKnown(values, "device", user.getDevice());
        putKnown(values, "ip_address", user.getIpAddress());
        putKnown(values, "host_name", user.getHostName());
        putKnown(values, "user_agent", user.getUserAgent());
        // Updates first, keyed on user_id, and inserts when no row changed. On insert the omitted
        // columns stay NULL; on update they keep their stored values. For example, saving a User
        // with only an id and a name changes just the name of an existing row.
        if (writableDatabase.update("users", values, "user_id = ?", new String[]{user.getUserId()}) == 0) {
            writableDatabase.insert("users", null, values);
        }
    }

    /**
     * Adds the column only for a non-null value. Leaving it out, rather than putting a null, is
     * what lets an update keep the stored value.
     */
    private static void putKnown(ContentValues values, String column, String value) {
        if (value != null) {
            values.put(column, value);
        }
    }
}

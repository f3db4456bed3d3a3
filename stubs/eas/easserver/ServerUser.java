/*
 * Stand-in for an Exchange mailbox on the Exchange ActiveSync server stand-in (EasServer): the
 * state one user's account keeps there. Test and run code only; no part of the app.
 */
package easserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One user's mailbox: folder hierarchy, messages, out-of-office, device password, sent mail. */
public final class ServerUser {
    public static final String ROOT = "0";

    /** A folder of the hierarchy. Types are the FolderHierarchy ones (2 Inbox, 12 user mail...). */
    public static final class Folder {
        public final String serverId;
        String parentId;
        String name;
        final int type;
        int syncKey;
        int nextItem = 1;
        final Map<String, Message> messages = new LinkedHashMap<>();

        Folder(String serverId, String parentId, String name, int type) {
            this.serverId = serverId;
            this.parentId = parentId;
            this.name = name;
            this.type = type;
        }

        public String getParentId() { return parentId; }
        public String getName() { return name; }
        public int getType() { return type; }
        public List<Message> getMessages() { return new ArrayList<>(messages.values()); }
    }

    /** A message as the server keeps it: its whole MIME text. */
    public static final class Message {
        public final String serverId;
        public final String mime;
        final long received;
        boolean read;

        Message(String serverId, String mime, long received, boolean read) {
            this.serverId = serverId;
            this.mime = mime;
            this.received = received;
            this.read = read;
        }
    }

    /** Out-of-office state; audience 0 internal, 1 known external, 2 unknown external. */
    public static final class Oof {
        int state;
        String startTime;
        String endTime;
        final boolean[] enabled = new boolean[3];
        final String[] message = new String[3];
        final String[] bodyType = {"TEXT", "TEXT", "TEXT"};

        public int getState() { return state; }
        public String getStartTime() { return startTime; }
        public String getEndTime() { return endTime; }
        public boolean isEnabled(int audience) { return enabled[audience]; }
        public String getMessage(int audience) { return message[audience]; }
        public String getBodyType(int audience) { return bodyType[audience]; }
    }

    /** A hierarchy change, kept so that FolderSync can tell a client what changed since its key. */
    private record Change(int key, String serverId, boolean added) { }

    public final String address;
    final String password;
    final Map<String, Folder> folders = new LinkedHashMap<>();
    private final List<Change> changes = new ArrayList<>();
    int folderSyncKey = 0;
    private int nextFolderId = 1;
    final Oof oof = new Oof();
    String devicePassword;
    String policyKey;
    final List<String> sent = new ArrayList<>();

    ServerUser(String address, String password) {
        this.address = address;
        this.password = password;
        addFolder(ROOT, "Inbox", 2);
        addFolder(ROOT, "Drafts", 3);
        addFolder(ROOT, "Deleted Items", 4);
        addFolder(ROOT, "Sent Items", 5);
        addFolder(ROOT, "Outbox", 6);
        addFolder(ROOT, "Calendar", 8);
        addFolder(ROOT, "Contacts", 9);
    }

    private void changed(String serverId, boolean added) {
        changes.add(new Change(++folderSyncKey, serverId, added));
    }

    /** Adds a folder under parentId (ROOT for the top) and returns its server id. */
    public synchronized String addFolder(String parentId, String name, int type) {
        final String id = String.valueOf(nextFolderId++);
        folders.put(id, new Folder(id, parentId, name, type));
        changed(id, true);
        return id;
    }

    synchronized void updateFolder(Folder folder, String parentId, String name) {
        folder.parentId = parentId;
        folder.name = name;
        changed(folder.serverId, false);
    }

    /** Removes a folder with its subfolders and their messages. */
    synchronized void deleteFolder(String serverId) {
        for (Folder child : new ArrayList<>(folders.values())) {
            if (serverId.equals(child.parentId)) {
                deleteFolder(child.serverId);
            }
        }
        folders.remove(serverId);
        changed(serverId, false);
    }

    /** The folder ids that changed after the given key; null if the key is not one we gave. */
    synchronized List<String> changedSince(String key) {
        final int since;
        try {
            since = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
        if (since < 0 || since > folderSyncKey) {
            return null;
        }
        final List<String> ids = new ArrayList<>();
        for (Change c : changes) {
            if (c.key > since && !ids.contains(c.serverId)) {
                ids.add(c.serverId);
            }
        }
        return ids;
    }

    /** Whether the folder was added after the given key. */
    synchronized boolean addedSince(String serverId, int since) {
        for (Change c : changes) {
            if (c.key > since && c.added && c.serverId.equals(serverId)) {
                return true;
            }
        }
        return false;
    }

    /** Stores a MIME message in a folder and returns its server id. */
    public synchronized String addMessage(String folderId, String mime, boolean read) {
        final Folder folder = folders.get(folderId);
        final String id = folderId + ":" + folder.nextItem++;
        folder.messages.put(id, new Message(id, mime, System.currentTimeMillis(), read));
        return id;
    }

    public synchronized Folder getFolder(String serverId) {
        return folders.get(serverId);
    }

    /** The server id of the first folder with this name, or null. */
    public synchronized String findFolder(String name) {
        for (Folder f : folders.values()) {
            if (f.name.equals(name)) {
                return f.serverId;
            }
        }
        return null;
    }

    synchronized String folderOfType(int type) {
        for (Folder f : folders.values()) {
            if (f.type == type) {
                return f.serverId;
            }
        }
        return null;
    }

    public synchronized List<Folder> getFolders() {
        return new ArrayList<>(folders.values());
    }

    public synchronized String getFolderSyncKey() {
        return String.valueOf(folderSyncKey);
    }

    public Oof getOof() {
        return oof;
    }

    public synchronized String getDevicePassword() {
        return devicePassword;
    }

    /** The MIME of every message this user sent, in order. */
    public synchronized List<String> getSentMail() {
        return Collections.unmodifiableList(new ArrayList<>(sent));
    }
}

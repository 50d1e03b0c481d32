/*
 * Converts the program's data objects to and from a tagged binary format carried over
 * DataInputStream and DataOutputStream. Every value starts with an int tag: writeObject picks the
 * tag through an instanceof chain and writes the payload, and readObject switches on the tag to
 * rebuild the object. Container payloads (attribute maps, dictionaries, lists, hashtables) hold
 * nested tagged values, so the two methods recurse through the private helpers. Each tag's reader
 * must consume fields in exactly the order its writer emits them. serialize and deserialize wrap
 * the pair around an in-memory byte array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Only static methods are declared, and no shared state is kept apart from the logger.
 */
public final class ObjectSerializer {
    /**
     * Used only to log errors before an exception is rethrown, and to trace optional settings
     * fields that are absent.
     */
    private static LogViewer logger = LogViewer.getDefault();

    /**
     * Reads one int tag, then that tag's payload, and returns the rebuilt object. Tags 6, 7 and 26
     * consume no payload and return null. Any tag not listed throws DataException, and nested
     * values are decoded by recursive calls.
     */
    public static Object readObject(DataInputStream in) throws IOException, DataException {
        int type = in.readInt();
        Object obj = null;
        switch (type) {
            case 0: {
                MailMessage mail = new MailMessage();
                // The attribute map read here is copied into an empty MailMessage with putAll.
                mail.putAll(ObjectSerializer.readAttributes(in));
                obj = mail;
                break;
            }
            case 11: {
                obj = new Byte(in.readByte());
                break;
            }
            case 12: {
                obj = new Long(in.readLong());
                break;
            }
            case 13: {
                obj = ObjectSerializer.readString(in);
                break;
            }
            case 14: {
                obj = new Boolean(in.readBoolean());
                break;
            }
            case 15: {
                obj = new Integer(in.readInt());
                break;
            }
            case 10: {
                obj = ObjectSerializer.readBytes(in);
                break;
            }
            case 8: {
                obj = ObjectSerializer.readDictionary(in);
                break;
            }
            case 9: {
                obj = ObjectSerializer.readAttributes(in);
                break;
            }
            case 4: {
                obj = ObjectSerializer.readBundle(in);
                break;
            }
            case 17: {
                obj = ObjectSerializer.readDate(in);
                break;
            }
            case 16: {
                obj = new Short(in.readShort());
                break;
            }
            case 2: {
                obj = new SyncAttachment(ObjectSerializer.readAttributes(in));
                break;
            }
            case 5: {
                obj = new MailAddress(ObjectSerializer.readAttributes(in));
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                break;
            }
            case 18: {
                obj = new FolderItem(ObjectSerializer.readBundle(in));
                break;
            }
            case 3: {
                obj = new ItemChange(ObjectSerializer.readAttributes(in));
                break;
            }
            case 19: {
                obj = ObjectSerializer.readMailHeader(in);
                break;
            }
            case 21: {
                obj = ObjectSerializer.readObjectList(in);
                break;
            }
            case 20: {
                short node = in.readShort();
                short folderId = in.readShort();
                short sequence = in.readShort();
                // The three shorts come before the attribute map, and dirty, locked and refCount
                // come after it, in the same order that writeObject's case 20 writes them.
                HeaderIndex node2 = new HeaderIndex(ObjectSerializer.readBundle(in), node, folderId, sequence);
                node2.dirty = in.readBoolean();
                node2.locked = in.readBoolean();
                node2.refCount = in.readShort();
                obj = node2;
                break;
            }
            case 22: {
                // The account name takes a fixed 255-byte field that readFixedString trims. It
                // goes both to the constructor and to accountName.
                String name = ObjectSerializer.readFixedString(in, 255);
                MailAccount account = new MailAccount(name);
                account.accountName = name;
                account.accountId = in.readInt();
                // Discards the placeholder byte, which writeObject always writes as 0.
                in.readByte();
                account.errorCode = in.readByte();
                // Any positive byte counts as authenticated. The writer emits only 1 or 0.
                account.authenticated = in.readByte() > 0;
                account.generation = in.readByte();
                // The callback is a nested tagged value, so tag 26 yields null. Any other
                // non-CompositeId result makes this cast throw ClassCastException.
                account.callback = (CompositeId)ObjectSerializer.readObject(in);
                account.label = ObjectSerializer.readFixedString(in, 113);
                account.userName = ObjectSerializer.readFixedString(in, 50);
                // writeObject writes the user name only when dirty is set and writes blanks
                // otherwise, so dirty is rebuilt as "the trimmed name is non-empty".
                account.dirty = account.userName.length() > 0;
                account.accountKey = ObjectSerializer.readFixedString(in, 255);
                account.status = ObjectSerializer.readFixedString(in, 255);
                AccountSettings as = new AccountSettings();
                as.version = in.readInt();
                as.signature = ObjectSerializer.readString(in);
                as.useSignature = in.readBoolean();
                as.audioNotification = in.readBoolean();
                as.visualNotification = in.readBoolean();
                as.vibrateNotification = in.readBoolean();
                as.compression = in.readBoolean();
                as.pushEnabled = in.readBoolean();
                as.keepDays = in.readInt();
                as.flags = in.readInt();
                as.locks = in.readInt();
                as.retries = in.readInt();
                as.truncateLimit = in.readByte();
                as.soundId = in.readByte();
                as.emailState = in.readByte();
                as.contactState = in.readByte();
                // the optional fields exist only if more than the 532 bytes of trailing account data remain
                if (in.available() > 532) {
                    // The 532 bytes are the fields that follow the settings: iconName 255 +
                    // description 255 + syncInterval 4 + lastPingTime 8 + lastErrorCode 4 +
                    // ispMode 4 + two booleans 2. Example: with 550 bytes left, the boolean and
                    // long are read (541 left), then lastUpdate (533 left), then extraLevel
                    // because 533 > 532.
                    as.hasExtra = in.readBoolean();
                    as.extraStamp = in.readLong();
                    if (in.available() > 532) {
                        as.lastUpdate = in.readLong();
                    }
                    if (in.available() > 532) {
                        as.extraLevel = in.readByte();
                    }
                }
                account.serviceSettings = as;
                account.iconName = ObjectSerializer.readFixedString(in, 255);
                account.description = ObjectSerializer.readFixedString(in, 255);
                account.syncInterval = in.readInt();
                account.lastPingTime = in.readLong();
                account.lastErrorCode = in.readInt();
                account.ispMode = in.readInt();
                account.provisioningFlag = in.readBoolean();
                account.inSync = in.readBoolean();
                obj = account;
                break;
            }
            case 24: {
                obj = ObjectSerializer.readSettings(in);
                break;
            }
            case 25: {
                int value = in.readInt();
                int slot = in.readInt();
                short type_ = in.readShort();
                int position = -1;
                BooleanField descriptor = null;
                // Type 256 marks a record whose payload is a MailItemKey. Only those records carry
                // the extra position and descriptor ints.
                if (type_ == 256) {
                    position = in.readInt();
                    int tmp = in.readInt();
                    switch (tmp) {
                        // 26 is the same sentinel the writer uses for "no descriptor".
                        case 26: {
                            descriptor = null;
                            break;
                        }
                        default: {
                            // Every other value is passed as-is to BooleanField. The writer sends
                            // only 1 or 0 here.
                            descriptor = new BooleanField(tmp);
                        }
                    }
                }
                short lowerCount = in.readShort();
                short upperCount = in.readShort();
                short stateFlags = in.readShort();
                short key = in.readShort();
                Payload payload = null;
                // value is the native id when type is 256 and is wrapped as a ByteValue otherwise.
                // key is read last but placed inside the MailItemKey.
                payload = type_ == 256 ? new MailItemKey(value, key, position) : new ByteValue(value);
                ChangeRecord cr = new ChangeRecord(key, slot, payload, descriptor, type_);
                // The two counts and the state flags are applied after construction, matching the
                // last four shorts written by writeObject's case 25.
                cr.setLowerCount(lowerCount);
                cr.setUpperCount(upperCount);
                cr.addStateFlags(stateFlags);
                obj = cr;
                break;
            }
            case 26: {
                obj = null;
                break;
            }
            case 27: {
                // The id's bytes are length-prefixed like tag 10, and 0 is always passed as the
                // second constructor argument.
                obj = new CompositeId(ObjectSerializer.readBytes(in), 0);
                break;
            }
            case 28: {
                obj = new Profile(ObjectSerializer.readAttributes(in));
                break;
            }
            case 29: {
                obj = ObjectSerializer.readHashtable(in);
                break;
            }
            case 30: {
                obj = ObjectSerializer.readResource(in);
                break;
            }
            default: {
                // Unknown tags stop decoding, because the payload length cannot be known without
                // the tag.
                throw new DataException("[DeSerializing] Type:" + type);
            }
        }
        return obj;
    }

    /**
     * Decodes exactly one top-level tagged value from the array. Any bytes after it are left
     * unread and ignored.
     */
    public static Object deserialize(byte[] b) throws IOException, DataException {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DataInputStream in = new DataInputStream(bais);
        Object obj = ObjectSerializer.readObject(in);
        in.close();
        bais.close();
        return obj;
    }

    /**
     * Writes the value's tag and then its payload. A null value becomes tag 26 with no payload. A
     * class with no tag throws DataException before anything is written, but a failure inside a
     * nested value leaves earlier bytes already in the stream.
     */
    public static void writeObject(DataOutputStream out, Object obj) throws IOException, DataException {
        // The first matching instanceof wins. MailMessage, HeaderIndex, FolderItem, SyncAttachment,
        // ItemChange, SyncItem and MailAddress are all passed to writeAttributes, so they are
        // IntObjectMaps. Their checks must stay ahead of the IntObjectMap check, or they would be
        // written as tag 9 and read back as plain maps.
        int type = obj == null ? 26 : (obj instanceof MailMessage ? 0 : (obj instanceof HeaderIndex ? 20 : (obj instanceof FolderItem ? 18 : (obj instanceof SyncAttachment ? 2 : (obj instanceof ItemChange ? 3 : (obj instanceof SyncItem ? 4 : (obj instanceof MailAddress ? 5 : (obj instanceof ObjectList ? 21 : (obj instanceof byte[] ? 10 : (obj instanceof PushSettings ? 24 : (obj instanceof Byte ? 11 : (obj instanceof Long ? 12 : (obj instanceof String ? 13 : (obj instanceof Boolean ? 14 : (obj instanceof Integer ? 15 : (obj instanceof Short ? 16 : (obj instanceof Date ? 17 : (obj instanceof MailSummary ? 19 : (obj instanceof IntObjectMap ? 9 : (obj instanceof OrderedMap ? 8 : (obj instanceof MailAccount ? 22 : (obj instanceof ChangeRecord ? 25 : (obj instanceof CompositeId ? 27 : (obj instanceof Profile ? 28 : (obj instanceof Hashtable ? 29 : (obj instanceof Resource ? 30 : -1))))))))))))))))))))))))));
        // The check happens before writeInt, so a rejected top-level value leaves no tag behind.
        if (type == -1)
            throw new DataException("Type:" + obj.getClass().getName());
        out.writeInt(type);
        switch (type) {
            case 0: {
                MailMessage mail = (MailMessage)obj;
                // A NullPointerException from a missing field is logged and then rethrown
                // unchanged.
                try {
                    ObjectSerializer.writeAttributes(out, mail);
                }
                catch (NullPointerException e) {
                    logger.error("[DataSerializer] Mail not containing needed data for serialization");
                    throw e;
                }
                break;
            }
            case 2: {
                ObjectSerializer.writeAttributes(out, (SyncAttachment)obj);
                break;
            }
            case 3: {
                ObjectSerializer.writeAttributes(out, (ItemChange)obj);
                break;
            }
            case 4: {
                ObjectSerializer.writeAttributes(out, (SyncItem)obj);
                break;
            }
            case 5: {
                ObjectSerializer.writeAttributes(out, (MailAddress)obj);
                break;
            }
            case 8: {
                ObjectSerializer.writeDictionary(out, (OrderedMap)obj);
                break;
            }
            case 9: {
                ObjectSerializer.writeAttributes(out, (IntObjectMap)obj);
                break;
            }
            case 10: {
                ObjectSerializer.writeBytes(out, (byte[])obj);
                break;
            }
            case 18: {
                ObjectSerializer.writeAttributes(out, (FolderItem)obj);
                break;
            }
            case 20: {
                HeaderIndex hi = (HeaderIndex)obj;
                // HeaderIndex carries three shorts, then its attribute map with no tag, then three
                // trailing fields. readObject's case 20 reads them in this order, using readBundle
                // for the map.
                out.writeShort(hi.parentId);
                out.writeShort(hi.folderId);
                out.writeShort(hi.sequence);
                ObjectSerializer.writeAttributes(out, hi);
                out.writeBoolean(hi.dirty);
                out.writeBoolean(hi.locked);
                out.writeShort(hi.refCount);
                break;
            }
            case 21: {
                ObjectSerializer.writeObjectList(out, (ObjectList)obj);
                break;
            }
            case 25: {
                Payload mip;
                ChangeRecord cr = (ChangeRecord)obj;
                // A MailItemKey payload is written as native id, slot, the type marker 256,
                // position and a descriptor code. This matches the extra reads under type 256 in
                // readObject.
                if ((mip = cr.getValue()) instanceof MailItemKey) {
                    out.writeInt(((MailItemKey)mip).getNativeId());
                    out.writeInt(cr.getSlot());
                    out.writeShort(256);
                    out.writeInt(((MailItemKey)mip).getPosition());
                    if (cr.getDescriptor() == null) {
                        // 26 means no descriptor and is read back as null.
                        out.writeInt(26);
                    } else {
                        BooleanField bsub;
                        // The descriptor is written as 1 or 0 from its value field. The reader
                        // hands that int back to the BooleanField constructor.
                        out.writeInt((bsub = cr.getDescriptor()).value ? 1 : 0);
                    }
                } else {
                    // Any other payload is written as its hashCode followed by the record's own
                    // type, and readObject wraps that int in a ByteValue.
                    out.writeInt(cr.getValue().hashCode());
                    out.writeInt(cr.getSlot());
                    out.writeShort(cr.getType());
                }
                // These four shorts close both branches, in the same order that readObject reads
                // them.
                out.writeShort(cr.getLowerCount());
                out.writeShort(cr.getUpperCount());
                out.writeShort(cr.getStateFlags());
                out.writeShort(cr.getKey());
                break;
            }
            case 30: {
                Resource resource = (Resource)obj;
                // The four strings, the modification time in milliseconds, and the length-prefixed
                // data follow readResource's order.
                ObjectSerializer.writeString(out, resource.resourceUid);
                ObjectSerializer.writeString(out, resource.contentType);
                ObjectSerializer.writeString(out, resource.provisioningId);
                ObjectSerializer.writeString(out, resource.locale);
                out.writeLong(resource.lastModified.getTime());
                out.writeInt(resource.data.length);
                out.write(resource.data);
                break;
            }
            case 11: {
                Byte b = (Byte)obj;
                out.writeByte(b.byteValue());
                break;
            }
            case 12: {
                Long l = (Long)obj;
                out.writeLong(l);
                break;
            }
            case 13: {
                ObjectSerializer.writeString(out, (String)obj);
                break;
            }
            case 14: {
                Boolean b = (Boolean)obj;
                out.writeBoolean(b);
                break;
            }
            case 15: {
                Integer i = (Integer)obj;
                out.writeInt(i);
                break;
            }
            case 16: {
                Short s = (Short)obj;
                out.writeShort(s.shortValue());
                break;
            }
            case 17: {
                ObjectSerializer.writeDate(out, (Date)obj);
                break;
            }
            case 19: {
                MailSummary mh = (MailSummary)obj;
                try {
                    // Field order must match readMailHeader exactly: date, flags, the five ids,
                    // type, bodyCached, optional recipient lists, subject, address line,
                    // hasLargeBody.
                    ObjectSerializer.writeDate(out, mh.date);
                    out.writeBoolean(mh.unread);
                    out.writeShort(mh.importance);
                    out.writeBoolean(mh.replied);
                    out.writeBoolean(mh.forwarded);
                    out.writeBoolean(mh.hasAttachments);
                    out.writeBoolean(mh.deletePending);
                    out.writeShort(mh.folderId);
                    out.writeShort(mh.localId);
                    out.writeShort(mh.mailId);
                    out.writeShort(mh.sourceLocalId);
                    out.writeShort(mh.sourceFolderId);
                    out.writeByte(mh.type);
                    out.writeBoolean(mh.bodyCached);
                    // The recipient lists are present only when bodyCached is true, and
                    // readMailHeader reads them under the same condition.
                    if (mh.bodyCached) {
                        ObjectSerializer.writeObjectList(out, mh.toRecipients);
                        ObjectSerializer.writeObjectList(out, mh.ccRecipients);
                    }
                    ObjectSerializer.writeString(out, mh.subject);
                    // The address line always takes exactly 320 bytes. It is cut on a character
                    // boundary or padded with spaces.
                    ObjectSerializer.writeFixedString(out, mh.addressLine, 320);
                    // hasLargeBody is last, so readMailHeader can treat a missing byte as false.
                    out.writeBoolean(mh.hasLargeBody);
                    break;
                }
                catch (NullPointerException e) {
                    logger.error("[DataSerializer] MailHeader not containing needed data for serialization");
                    throw e;
                }
            }
            case 22: {
                MailAccount account = (MailAccount)obj;
                // The account layout is fixed-width for every string except the signature.
                // readObject's case 22 reads it in this same order.
                ObjectSerializer.writeFixedString(out, account.accountName, 255);
                out.writeInt(account.accountId);
                byte bv = (byte)(account.authenticated ? 1 : 0);
                // The 0 byte is a placeholder that the reader skips. The authenticated flag, held
                // in bv, follows errorCode as 1 or 0.
                out.writeByte(0);
                out.writeByte(account.errorCode);
                out.writeByte(bv);
                out.writeByte(account.generation);
                ObjectSerializer.writeObject(out, account.callback);
                ObjectSerializer.writeFixedString(out, account.label, 113);
                // A clean account writes a blank user name, which is how the reader decides dirty.
                ObjectSerializer.writeFixedString(out, account.dirty ? account.userName : "", 50);
                ObjectSerializer.writeFixedString(out, account.accountKey, 255);
                ObjectSerializer.writeFixedString(out, account.status, 255);
                AccountSettings as = account.serviceSettings;
                out.writeInt(as.version);
                ObjectSerializer.writeString(out, as.signature);
                out.writeBoolean(as.useSignature);
                out.writeBoolean(as.audioNotification);
                out.writeBoolean(as.visualNotification);
                out.writeBoolean(as.vibrateNotification);
                out.writeBoolean(as.compression);
                out.writeBoolean(as.pushEnabled);
                out.writeInt(as.keepDays);
                out.writeInt(as.flags);
                out.writeInt(as.locks);
                out.writeInt(as.retries);
                out.writeByte(as.truncateLimit);
                out.writeByte(as.soundId);
                out.writeByte(as.emailState);
                out.writeByte(as.contactState);
                // These 18 bytes are always written. The reader fetches them only while more than
                // 532 bytes remain.
                out.writeBoolean(as.hasExtra);
                out.writeLong(as.extraStamp);
                out.writeLong(as.lastUpdate);
                out.writeByte(as.extraLevel);
                ObjectSerializer.writeFixedString(out, account.iconName, 255);
                ObjectSerializer.writeFixedString(out, account.description, 255);
                out.writeInt(account.syncInterval);
                out.writeLong(account.lastPingTime);
                out.writeInt(account.lastErrorCode);
                out.writeInt(account.ispMode);
                out.writeBoolean(account.provisioningFlag);
                out.writeBoolean(account.inSync);
                break;
            }
            case 24: {
                PushSettings ps = (PushSettings)obj;
                // PushSettings layout, read back by readSettings in the same order.
                out.writeBoolean(ps.enabled);
                ObjectSerializer.writeString(out, ps.msisdn);
                ObjectSerializer.writeString(out, ps.relayHost);
                ObjectSerializer.writeString(out, ps.url);
                // A constant 0 short goes ahead of the port, and readSettings reads and discards
                // it.
                out.writeShort(0);
                // writeShort keeps the low 16 bits, and readSettings reads them unsigned, so ports
                // 0 to 65535 round-trip.
                out.writeShort(ps.relayPort);
                out.writeByte(ps.workingDays);
                out.writeInt(ps.flags);
                out.writeByte(ps.logLevel);
                ObjectSerializer.writeObject(out, ps.relayAddress);
                if (ps.relayEndpoint == null) {
                    ObjectSerializer.writeObject(out, null);
                } else {
                    // The relay endpoint is written as its serialized attribute map rather than as
                    // a Profile, so readSettings wraps the map in a new Profile.
                    ObjectSerializer.writeObject(out, ps.relayEndpoint.serialize());
                }
                // These nested fields go through writeObject, so each carries its own tag and a
                // null field is stored as tag 26.
                ObjectSerializer.writeObject(out, ps.session);
                ObjectSerializer.writeObject(out, ps.knownEndpoints);
                ObjectSerializer.writeObject(out, ps.primaryKey);
                ObjectSerializer.writeObject(out, ps.secondaryKey);
                // The last four fields are read inside try blocks by readSettings, so data ending
                // before them still loads.
                out.writeLong(ps.timestamp);
                out.writeBoolean(ps.needsSync);
                out.writeBoolean(ps.autostart);
                out.writeBoolean(ps.active);
                out.writeInt(ps.sequence);
                out.writeBoolean(ps.shutdownAfterStart);
                break;
            }
            case 27: {
                CompositeId id = (CompositeId)obj;
                // Stored as length-prefixed bytes, which tag 27 in readObject passes back to the
                // CompositeId constructor.
                ObjectSerializer.writeBytes(out, id.toBytes());
                break;
            }
            case 28: {
                Profile profile = (Profile)obj;
                // The profile is written as the attribute map from serialize(), with no further
                // wrapping. readObject's case 28 builds a new Profile from that map.
                ObjectSerializer.writeAttributes(out, profile.serialize());
                break;
            }
            case 29: {
                ObjectSerializer.writeHashtable(out, (Hashtable)obj);
                break;
            }
            // These tags have no payload. Only 26 (null) is produced by the tag chain above.
            case 6:
            case 7:
            case 26:
                break;
            default: {
                throw new DataException("[Serializing] Type:" + type);
            }
        }
    }

    /**
     * Encodes one value into a fresh in-memory buffer and takes the bytes after writeObject
     * returns. If writeObject throws, the partly filled buffer is discarded.
     */
    public static byte[] serialize(Object obj) throws IOException, DataException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        ObjectSerializer.writeObject(out, obj);
        byte[] b = buffer.toByteArray();
        out.close();
        buffer.close();
        return b;
    }

    /**
     * Writes an int byte count followed by the encoded bytes. A null string is written as empty,
     * so it reads back as "". Example: "héllo" has 5 chars but 6 UTF-8 bytes, so the prefix is 6.
     */
    private static void writeString(DataOutputStream out, String string) throws IOException {
        if (string == null) {
            string = "";
        }
        byte[] buffer = string.getBytes("UTF-8");
        // When the UTF-8 bytes are fewer than the characters, each char is re-encoded through an
        // OutputStreamWriter in the platform default charset, and the buffer is taken from that
        // stream instead.
        if (buffer.length < string.length()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(baos);
            for (int i = 0; i < string.length(); ++i) {
                writer.write(string.charAt(i));
            }
            buffer = baos.toByteArray();
        }
        out.writeInt(buffer.length);
        out.write(buffer);
    }

    /**
     * Reads the byte count, then that many bytes, and decodes them as UTF-8. A negative count
     * becomes an IOException in readByteArray.
     */
    private static String readString(DataInputStream in) throws IOException {
        int l = in.readInt();
        byte[] buffer = ObjectSerializer.readByteArray(in, l);
        return new String(buffer, "UTF-8");
    }

    /**
     * Reads exactly length bytes in 8192-byte chunks, so a large declared length does not allocate
     * its full size before the data arrives. Example: 20000 takes reads of 8192, 8192 and 3616
     * bytes when each read fills its request.
     */
    private static byte[] readByteArray(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        // The starting capacity is capped at 8192. The buffer grows only as bytes actually arrive.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so remaining is reduced by the real count. A
            // return of -1 before the end throws EOFException.
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            baos.write(chunk, 0, n);
            remaining -= n;
        }
        return baos.toByteArray();
    }

    /**
     * Sizes a collection from a declared count that is capped by the bytes still available and
     * clamped at 0. Example: a count of 1,000,000 with 40 bytes available gives 40, and a count of
     * -5 gives 0. This is only a hint, and the loops still run to the declared count.
     */
    private static int initialCapacity(DataInputStream in, int count) throws IOException {
        return Math.max(0, Math.min(count, in.available()));
    }

    /**
     * Dates are stored as a single long of epoch milliseconds. readDate rebuilds them with new
     * Date(long).
     */
    private static void writeDate(DataOutputStream out, Date d) throws IOException {
        out.writeLong(d.getTime());
    }

    private static Date readDate(DataInputStream in) throws IOException {
        long l = in.readLong();
        return new Date(l);
    }

    /**
     * Byte arrays are an int length followed by the raw bytes. readBytes reverses this through
     * readByteArray.
     */
    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int l = in.readInt();
        return ObjectSerializer.readByteArray(in, l);
    }

    /**
     * Writes the entry count, then a key and a tagged value for each entry, taking keys from
     * keyArray in index order. The first m.size() slots of keyArray are assumed to hold the keys.
     */
    private static void writeAttributes(DataOutputStream out, IntObjectMap m) throws IOException {
        int[] keys = m.keyArray();
        int size = m.size();
        out.writeInt(size);
        for (int i = 0; i < size; ++i) {
            try {
                out.writeInt(keys[i]);
                // A key equal to END_MARKER is written and then ends the entries early with no
                // value. readAttributes stops on the same key, even though the count written is
                // the full size.
                if (keys[i] == Keys.END_MARKER) break;
                ObjectSerializer.writeObject(out, m.get2(keys[i]));
                continue;
            }
            catch (DataException e) {
                // Nested DataExceptions are rethrown as IOException carrying only the message.
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Rebuilds an IntObjectMap from a count and key/value pairs. It stops at the count or at an
     * END_MARKER key, whichever comes first, and a count of 0 or less yields an empty map.
     */
    private static IntObjectMap readAttributes(DataInputStream in) throws IOException {
        int key;
        int count = in.readInt();
        IntObjectMap lm = new IntObjectMap(ObjectSerializer.initialCapacity(in, count));
        Object value = null;
        // i < count is tested first, so no extra key is read once count entries have been taken.
        // The END_MARKER key is consumed but not stored.
        for (int i = 0; i < count && (key = in.readInt()) != Keys.END_MARKER; ++i) {
            try {
                value = ObjectSerializer.readObject(in);
            }
            catch (DataException e) {
                throw new IOException(e.getMessage());
            }
            lm.put(key, value);
        }
        return lm;
    }

    /**
     * A SyncItem is always an attribute map with no extra fields, which tags 4 and 18 both rely
     * on.
     */
    private static SyncItem readBundle(DataInputStream in) throws IOException {
        return new SyncItem(ObjectSerializer.readAttributes(in));
    }

    /**
     * Reads the fields in the order writeObject's case 19 writes them. The recipient lists are
     * read only when bodyCached is true.
     */
    private static MailSummary readMailHeader(DataInputStream in) throws IOException {
        Date date = ObjectSerializer.readDate(in);
        boolean unread = in.readBoolean();
        short importance = in.readShort();
        boolean replied = in.readBoolean();
        boolean forwarded = in.readBoolean();
        boolean hasAttachments = in.readBoolean();
        boolean deletePending = in.readBoolean();
        short folderId = in.readShort();
        short localId = in.readShort();
        short mailId = in.readShort();
        short sourceLocalId = in.readShort();
        short sourceFolderId = in.readShort();
        byte type = in.readByte();
        boolean bodyCached = in.readBoolean();
        ObjectList toRecipients = null;
        ObjectList ccRecipients = null;
        if (bodyCached) {
            toRecipients = ObjectSerializer.readObjectList(in);
            ccRecipients = ObjectSerializer.readObjectList(in);
        }
        String subject = ObjectSerializer.readString(in);
        // readFixedString already trims, so spaces used as padding never reach the summary.
        String addressLine = ObjectSerializer.readFixedString(in, 320).trim();
        boolean hasLargeBody = false;
        // Any IOException here, including end of stream, leaves hasLargeBody false. Data written
        // without the final byte therefore still decodes.
        try {
            hasLargeBody = in.readBoolean();
        }
        catch (IOException e) {
            hasLargeBody = false;
        }
        // forwarded, replied, bodyCached and the recipient lists are not constructor arguments, so
        // they are set after construction.
        MailSummary mh = new MailSummary(folderId, localId, mailId, hasAttachments, sourceLocalId, sourceFolderId, unread, importance, addressLine, subject, date, deletePending, type, hasLargeBody);
        mh.forwarded = forwarded;
        mh.replied = replied;
        mh.bodyCached = bodyCached;
        if (bodyCached) {
            mh.toRecipients = toRecipients;
            mh.ccRecipients = ccRecipients;
        }
        return mh;
    }

    /**
     * Writes the entry count, then each key and its value as tagged objects, in keyList order. A
     * null map is written as an empty one with count 0.
     */
    private static void writeDictionary(DataOutputStream out, OrderedMap lm) throws IOException {
        if (lm == null) {
            lm = new OrderedMap();
        }
        ObjectList lkeys = lm.keyList();
        out.writeInt(lkeys.size());
        for (int i = 0; i < lkeys.size(); ++i) {
            try {
                ObjectSerializer.writeObject(out, lkeys.get(i));
                ObjectSerializer.writeObject(out, lm.get(lkeys.get(i)));
            }
            catch (DataException dex) {
                throw new IOException(dex.getMessage());
            }
        }
    }

    /**
     * Reads count pairs of tagged key and value and puts them in the order read, so keyList order
     * is rebuilt from the stream order. Nested DataExceptions become IOExceptions.
     */
    private static OrderedMap readDictionary(DataInputStream in) throws IOException {
        int count = in.readInt();
        OrderedMap lm = new OrderedMap(ObjectSerializer.initialCapacity(in, count));
        for (int i = 0; i < count; ++i) {
            Object key = null;
            Object value = null;
            try {
                key = ObjectSerializer.readObject(in);
                value = ObjectSerializer.readObject(in);
            }
            catch (DataException dex) {
                throw new IOException(dex.getMessage());
            }
            lm.put(key, value);
        }
        return lm;
    }

    /**
     * Writes exactly length bytes. Shorter text is padded with spaces (byte 32), and longer text
     * is cut so that no multi-byte UTF-8 character is split. A null string is written as all
     * spaces.
     */
    private static void writeFixedString(DataOutputStream out, String string, int length) throws IOException {
        if (string == null) {
            string = "";
        }
        byte[] buffer = string.getBytes("UTF-8");
        if (buffer.length < string.length()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(baos);
            for (int i = 0; i < string.length(); ++i) {
                writer.write(string.charAt(i));
            }
            buffer = baos.toByteArray();
        }
        int realLength = 0;
        // Three cases: the text fits; the byte just before the cut is ASCII (high bit clear) so a
        // plain cut at length is safe; or the cut would land inside a multi-byte character.
        if (buffer.length <= length) {
            realLength = buffer.length;
        } else if ((buffer[length - 1] & 128) == 0) {
            realLength = length;
        } else {
            // walk the UTF-8 lead bytes so a multi-byte character is not cut in half
            int lastPos = 0;
            int cursor = 0;
            while (cursor < length) {
                lastPos = cursor;
                // Lead-byte patterns are tested from longest to shortest, because a byte such as
                // 0xF0 also matches the shorter 3-byte and 2-byte tests. Continuation bytes
                // (10xxxxxx) and ASCII advance by one.
                if ((buffer[cursor] & 0xFF) >> 2 == 63) {
                    cursor += 6;
                    continue;
                }
                if ((buffer[cursor] & 0xFF) >> 3 == 31) {
                    cursor += 5;
                    continue;
                }
                if ((buffer[cursor] & 0xFF) >> 4 == 15) {
                    cursor += 4;
                    continue;
                }
                if ((buffer[cursor] & 0xFF) >> 5 == 7) {
                    cursor += 3;
                    continue;
                }
                if ((buffer[cursor] & 0xFF) >> 6 == 3) {
                    cursor += 2;
                    continue;
                }
                ++cursor;
            }
            // If the last character ends exactly at length, all of length is kept; otherwise the
            // cut is at that character's start. Example: "ab" plus a 3-byte character, length 4:
            // cursor goes 0, 1, 2 then jumps to 5, so the 2 bytes "ab" are kept and 2 spaces are
            // added.
            realLength = cursor == length ? length : lastPos;
        }
        // zBuffer always has exactly length bytes, so readers can rely on a fixed field width.
        byte[] zBuffer = new byte[length];
        System.arraycopy(buffer, 0, zBuffer, 0, realLength);
        for (int i = realLength; i < length; ++i) {
            zBuffer[i] = 32;
        }
        out.write(zBuffer, 0, length);
    }

    /**
     * Reads exactly length bytes, or throws EOFException if the stream ends first. trim removes
     * the space padding, and with it any leading or trailing whitespace the original text had.
     */
    private static String readFixedString(DataInputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        in.readFully(buffer, 0, length);
        return new String(buffer, "UTF-8").trim();
    }

    /**
     * Writes the number of items, then each item as a tagged object in iterator order.
     * readObjectList expects this count to equal the number of items iterated.
     */
    private static void writeObjectList(DataOutputStream out, ObjectList lv) throws IOException {
        ObjectList lv2 = lv;
        out.writeInt(lv.items.size());
        ObjectIterator i = lv.iterator();
        while (i.hasNext()) {
            try {
                ObjectSerializer.writeObject(out, i.next());
            }
            catch (DataException ex) {
                throw new IOException(ex.getMessage());
            }
        }
    }

    /**
     * Reads a count and then that many tagged objects, in order. A count of 0 or less gives an
     * empty list.
     */
    private static ObjectList readObjectList(DataInputStream in) throws IOException {
        int items = in.readInt();
        ObjectList lv = new ObjectList(ObjectSerializer.initialCapacity(in, items));
        for (int i = 0; i < items; ++i) {
            try {
                lv.add(ObjectSerializer.readObject(in));
            }
            catch (DataException ex) {
                throw new IOException(ex.getMessage());
            }
        }
        return lv;
    }

    /**
     * Mirrors writeObject's case 24. Nested fields are tagged, so any of them can come back null
     * through tag 26. The last three fields are optional for shorter data.
     */
    private static PushSettings readSettings(DataInputStream in) throws IOException, DataException {
        PushSettings ps = new PushSettings();
        ps.enabled = in.readBoolean();
        ps.msisdn = ObjectSerializer.readString(in);
        ps.relayHost = ObjectSerializer.readString(in);
        ps.url = ObjectSerializer.readString(in);
        // Discards the constant 0 short written before the port.
        in.readShort();
        ps.relayPort = in.readUnsignedShort();
        ps.workingDays = in.readByte();
        ps.flags = in.readInt();
        ps.logLevel = in.readByte();
        ps.relayAddress = (CompositeId)ObjectSerializer.readObject(in);
        Object tmp = ObjectSerializer.readObject(in);
        if (tmp != null) {
            // A null tag leaves relayEndpoint unset. Any other tag must decode to an IntObjectMap,
            // or the cast throws ClassCastException.
            ps.relayEndpoint = new Profile((IntObjectMap)tmp);
        }
        // The session map is wrapped in an AttributeSet only when present, and tag 26 leaves
        // session unset.
        if ((tmp = ObjectSerializer.readObject(in)) != null) {
            ps.session = new AttributeSet((IntObjectMap)tmp);
        }
        // These casts assume the tags written for OrderedMap (8) and byte[] (10). A null tag gives
        // null.
        ps.knownEndpoints = (OrderedMap)ObjectSerializer.readObject(in);
        ps.primaryKey = (byte[])ObjectSerializer.readObject(in);
        ps.secondaryKey = (byte[])ObjectSerializer.readObject(in);
        ps.timestamp = in.readLong();
        ps.needsSync = in.readBoolean();
        ps.autostart = in.readBoolean();
        // Each trailing field is read in its own try, so data that ends early keeps the defaults
        // of a new PushSettings for the missing fields.
        try {
            ps.active = in.readBoolean();
        }
        catch (IOException e) {
            logger.trace("Old settings with no exclusive bit: " + e);
        }
        try {
            ps.sequence = in.readInt();
        }
        catch (IOException e) {
            logger.trace("Old settings with no trigger port " + e);
        }
        try {
            ps.shutdownAfterStart = in.readBoolean();
        }
        catch (IOException dataException) {
            // older data may end before this field
        }
        return ps;
    }

    /**
     * Writes the entry count, then each key and value as tagged objects, in the Enumeration's
     * order.
     */
    private static void writeHashtable(DataOutputStream out, Hashtable hashtable) throws IOException {
        out.writeInt(hashtable.size());
        Enumeration keys = hashtable.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            try {
                ObjectSerializer.writeObject(out, key);
                ObjectSerializer.writeObject(out, hashtable.get(key));
            }
            catch (DataException dataException) {
                throw new IOException(dataException.getMessage());
            }
        }
    }

    private static Hashtable readHashtable(DataInputStream in) throws IOException {
        Hashtable hashtable = new Hashtable();
        int pos = in.readInt();
        for (int i = 0; i < pos; ++i) {
            try {
                // Java evaluates arguments left to right, so the key is read before its value, as
                // written.
                hashtable.put(ObjectSerializer.readObject(in), ObjectSerializer.readObject(in));
            }
            catch (DataException e) {
                throw new IOException(e.getMessage());
            }
        }
        return hashtable;
    }

    /**
     * Reads the four strings, the modification time and a length-prefixed data block, in the order
     * that writeObject's case 30 writes them.
     */
    private static Resource readResource(DataInputStream in) throws IOException {
        Resource resource = new Resource();
        resource.resourceUid = ObjectSerializer.readString(in);
        resource.contentType = ObjectSerializer.readString(in);
        resource.provisioningId = ObjectSerializer.readString(in);
        resource.locale = ObjectSerializer.readString(in);
        resource.lastModified = new Date(in.readLong());
        int size = in.readInt();
        try {
            resource.data = ObjectSerializer.readByteArray(in, size);
        }
        catch (EOFException ex) {
            logger.error("[DataSerializer] EOFException while deserializing resource '" + resource.resourceUid + "' data");
            throw ex;
        }
        catch (IOException ex) {
            logger.error("[DataSerializer] IOException while deserializing resource '" + resource.resourceUid + "' data");
            throw ex;
        }
        return resource;
    }

}

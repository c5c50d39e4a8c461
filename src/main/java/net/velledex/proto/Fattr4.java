package net.velledex.proto;

import java.util.Map;
import java.util.TreeMap;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** An fattr4: a set of attributes by number, with their values.
 *
 *   <p>On the wire the attributes follow one another in ascending order with no
 *   length of their own, so each is encoded and decoded by the type its number
 *   has in RFC 8881 section 5. The attributes known here are the numeric, string
 *   and time ones and the file handle; a reply holding any other fails to decode. */
public final class Fattr4 {
   /** How an attribute's value is laid out. */
   private enum Kind { UINT32, UINT64, STRING, TIME, SET_TIME, HANDLE }

   /** Values by attribute number, in ascending order. */
   private final TreeMap<Integer, Object> values;

   private Fattr4(TreeMap<Integer, Object> values) {
      this.values = values;
   }

   public static Builder builder() {
      return new Builder();
   }

   /** The volume attributes: files_avail, files_free, files_total, space_avail, space_free and
    *  space_total. */
   public static Bitmap4 volumeAttrs() {
      return Bitmap4.of(21, 22, 23, 42, 43, 44);
   }

   /** The type of attribute {@code attr}, or null for one not known here. */
   private static Kind kind(int attr) {
      return switch (attr) {
         // type, fh_expire_type, lease_time, rdattr_error, aclsupport, maxlink, maxname, mode, numlinks
         case 1, 2, 10, 11, 13, 28, 29, 33, 35 -> Kind.UINT32;
         // change, size, fileid, files_*, maxfilesize, maxread, maxwrite, quota_*, space_*,
         // mounted_on_fileid
         case 3, 4, 20, 21, 22, 23, 27, 30, 31, 38, 39, 40, 42, 43, 44, 45, 55 -> Kind.UINT64;
         // mimetype, owner, owner_group
         case 32, 36, 37 -> Kind.STRING;
         // time_access, time_backup, time_create, time_delta, time_metadata, time_modify
         case 47, 49, 50, 51, 52, 53 -> Kind.TIME;
         // time_access_set, time_modify_set
         case 48, 54 -> Kind.SET_TIME;
         case 19 -> Kind.HANDLE;
         default -> null;
      };
   }

   /** The number of attributes held. */
   public int size() {
      return values.size();
   }

   /** A numeric attribute, or {@code dflt} when it is absent. */
   public long uint(int attr, long dflt) {
      return values.get(attr) instanceof Long v ? v : dflt;
   }

   /** A string attribute, or null when it is absent. */
   public String string(int attr) {
      return values.get(attr) instanceof String v ? v : null;
   }

   /** A time attribute, or null when it is absent. */
   public NfsTime time(int attr) {
      return values.get(attr) instanceof NfsTime v ? v : null;
   }

   /** The filehandle attribute (19), or null when it is absent. */
   public FileHandle fileHandle() {
      return (FileHandle) values.get(19);
   }

   public void encode(Xdr x) {
      Xdr list = new Xdr(64);
      int[] attrs = new int[values.size()];
      int n = 0;
      for (Map.Entry<Integer, Object> e : values.entrySet()) {
         attrs[n++] = e.getKey();
         switch (kind(e.getKey())) {
            case UINT32 -> list.putUnsigned((Long) e.getValue());
            case UINT64 -> list.putLong((Long) e.getValue());
            case STRING -> list.putString((String) e.getValue());
            case TIME -> ((NfsTime) e.getValue()).encode(list);
            case SET_TIME -> ((SetTime) e.getValue()).encode(list);
            case HANDLE -> ((FileHandle) e.getValue()).encode(list);
         }
      }
      Bitmap4.of(attrs).encode(x);
      x.putBytes(list.toByteArray());
   }

   public static Fattr4 decode(Xdr x) throws XdrException {
      Bitmap4 mask = Bitmap4.decode(x);
      Xdr list = new Xdr(x.getBytes());
      TreeMap<Integer, Object> values = new TreeMap<>();
      for (int attr : mask.bits()) {
         values.put(attr, switch (kind(attr)) {
            case UINT32 -> list.getUnsigned();
            case UINT64 -> list.getLong();
            case STRING -> list.getString();
            case TIME -> NfsTime.decode(list);
            case HANDLE -> FileHandle.decode(list);
            // A settime4 is only ever sent, never returned.
            case null, default -> throw new XdrException("attribute " + attr + " cannot be decoded");
         });
      }
      return new Fattr4(values);
   }

   @Override public String toString() {
      return "fattr4" + values;
   }

   /** Collects attributes to send, for SETATTR, CREATE and OPEN. */
   public static final class Builder {
      private final TreeMap<Integer, Object> values = new TreeMap<>();

      private Builder() {
      }

      /** Sets a numeric attribute such as size (4) or mode (33). */
      public Builder setUint(int attr, long value) {
         return put(attr, Kind.UINT64, value);
      }

      /** Sets a string attribute such as owner (36) or owner_group (37). */
      public Builder setString(int attr, String value) {
         return put(attr, Kind.STRING, value);
      }

      /** Sets time_access_set (48) or time_modify_set (54). */
      public Builder set(int attr, SetTime value) {
         return put(attr, Kind.SET_TIME, value);
      }

      private Builder put(int attr, Kind wanted, Object value) {
         Kind kind = kind(attr);
         // Both integer widths take a long.
         if (kind != wanted && !(wanted == Kind.UINT64 && kind == Kind.UINT32))
            throw new IllegalArgumentException("attribute " + attr + " is not of type " + wanted);
         values.put(attr, value);
         return this;
      }

      public Fattr4 build() {
         return new Fattr4(new TreeMap<>(values));
      }
   }
}

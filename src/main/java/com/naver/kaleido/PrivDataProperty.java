/*
 * Holds the access rules and custom settings of a piece of data, and merges incoming changes into
 * them. DataProperty keeps an owner, an optional public entry, per-user and per-group ACL maps,
 * and a map of Custom values. Each map stays null until its first write. toBytes and fromBytes
 * share one field order. The forOp flag drops the leading owner and every per-entry timestamp, and
 * appends an optional owner at the end instead. The update methods merge entries by timestamp and
 * strip any that did not apply from the caller's map. getPermission, isReadable and isWritable
 * derive access from the owner, public entry and user ACL.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nonnull;

import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

class PrivDataProperty {

	/**
	 * A configuration string paired with the timestamp of its last accepted write; the timestamp
	 * decides between competing writes.
	 */
	public static class Custom {
		public String config;
		public Timestamp ts;
		
		public Custom(@Nonnull String config, @Nonnull Timestamp ts) {
			this.config = config;
			this.ts = ts;
		}
		
		/**
		 * Last writer wins: value and timestamp change only when the given ts is strictly later,
		 * so a write stamped equal to or older than the stored one returns false and changes
		 * nothing.
		 */
		public boolean update(String value, Timestamp ts) {
			if (this.ts.compareTo(ts) < 0) {
				config = value;
				this.ts = ts;
				return true;
			}
			
			return false;
		}

		/**
		 * Sets the timestamp without the ordering check; updateCustom uses it to stamp incoming
		 * items with the operation's timestamp before merging.
		 */
		public void setTimestamp(Timestamp ts) {
			this.ts = ts;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof Custom)) return false;
			Custom custom = (Custom) obj;
			// Relies on config and ts being non-null, as the constructor annotations require.
			return config.equals(custom.config) && ts.equals(custom.ts);
		}

		@Override
		public int hashCode() {
			return 31 * config.hashCode() + ts.hashCode();
		}

		@Override
		public String toString() {
			return config+"@"+ts;
		}
	}

	/**
	 * The public entry, both ACLs and custom may each be null, meaning no entries; serialization,
	 * equals and clone all treat null separately from a map.
	 */
	public static class DataProperty implements Cloneable {
		/**
		 * Every constructor overwrites this default, so a caller passing null gets null; the
		 * permission checks call owner.equals and need it non-null.
		 */
		private Dtuid owner = Dtuid.nullOne;
		private Ace publicAce;
		private Map<Dtuid, Ace> permittedUserAcl;
		private Map<Dtuid, Ace> groupAcl;
		private Map<String, Custom> custom;

		/**
		 * Leaves both ACLs and custom null; they are created lazily by the update methods.
		 */
		public DataProperty(Dtuid owner, Ace publicAce) {
			this(owner, publicAce, null, null);
		}

		public DataProperty(Dtuid owner, Ace publicAce, Map<Dtuid, Ace> permittedUserAcl, Map<Dtuid, Ace> groupAcl) {
			this(owner, publicAce, permittedUserAcl, groupAcl, null);
		}

		public DataProperty(Dtuid owner, Ace publicAce, Map<Dtuid, Ace> permittedUserAcl, Map<Dtuid, Ace> groupAcl, Map<String, Custom> custom) {
			this.owner = owner;
			this.publicAce = publicAce;
			this.permittedUserAcl = permittedUserAcl;
			this.groupAcl = groupAcl;
			this.custom = custom;
		}

		static DataProperty createForTest() {
			Ace publicAce = new Ace(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE, Timestamp.oldest);
			return new DataProperty(Dtuid.nullOne, publicAce);
		}

		/**
		 * Writes the entry count, then for each entry the uid, the permission code and, outside op
		 * form, the timestamp. A null map writes count 0, and so does an empty map, which then
		 * decodes back as null.
		 */
		private static void encodeAcl(Serializer s, Map<Dtuid, Ace> acl, boolean forOp) {
			if (acl != null) {
				s.write(acl.size());
				for (Dtuid uid : acl.keySet()) {
					s.write(uid);
					Ace ace = acl.get(uid);
					s.write(ace.getCode());
					if (!forOp) s.write(ace.getTimestamp());
				}
			} else {
				s.write(0);
			}
		}

		/**
		 * Same layout as encodeAcl: count, then key and config per item, with the timestamp
		 * omitted in op form.
		 */
		private static void encodeCustom(Serializer s, Map<String, Custom> custom, boolean forOp) {
			if (custom != null) {
				s.write(custom.size());
				for (String key : custom.keySet()) {
					s.write(key);
					s.write(custom.get(key).config);
					if (!forOp) s.write(custom.get(key).ts);
				}
			} else {
				s.write(0);
			}
		}

		/**
		 * Reads fields in exactly the order toBytes writes them: leading owner (full form only),
		 * presence byte and public entry, user ACL, group ACL, custom, then the trailing owner (op
		 * form only).
		 */
		static DataProperty fromBytes(byte[] bytes, boolean forOp) {
			Deserializer d = DeserializerBuilder.getDefault(bytes);
			// Op form has no leading owner, so it starts as nullOne and is replaced only if a
			// trailing owner is present.
			Dtuid owner = forOp? Dtuid.nullOne : d.readDtuid();
			Ace publicAce = null;
			// The public entry is read with its timestamp in both forms, matching toBytes, which
			// writes it whole regardless of forOp.
			if (d.readByte() == 1) publicAce = d.readPublicAce();
			Map<Dtuid, Ace> permittedUsersAcl = decodeAcl(d, forOp);
			Map<Dtuid, Ace> groupAcl = decodeAcl(d, forOp);
			Map<String, Custom> custom = decodeCustom(d, forOp);
			Dtuid uid = decodeOwner(d, forOp);
			if (uid != null) owner = uid;
			return new DataProperty(owner, publicAce, permittedUsersAcl, groupAcl, custom);
		}

		private static Dtuid decodeOwner(Deserializer d, boolean forOp) {
			// The hasMore check lets op bytes that end before the owner section still decode,
			// leaving the owner as nullOne.
			if (forOp && d.hasMore()) {
				boolean hasOwner = d.readByte() == 1;
				if (hasOwner) {
					return d.readDtuid();
				}
			}

			return null;
		}

		private static Map<Dtuid, Ace> decodeAcl(Deserializer d, boolean forOp) {
			Map<Dtuid, Ace> acl = null;
			// A count of zero or less yields null rather than an empty map.
			int aclSize = d.readInt();
			if (aclSize > 0) {
				acl = new HashMap<>();
				for (int i = 0; i < aclSize; i++) {
					Dtuid uid = d.readDtuid();
					Ace ace;
					if (forOp) {
						// Op form carries only the permission code, so the timestamp starts as
						// oldest; the update methods replace it when given an operation timestamp.
						FullPermission rw = FullPermission.fromCode(d.readByte());
						ace = new Ace(rw, Timestamp.oldest);
					} else {
						ace = d.readAce();
					}
					acl.put(uid, ace);
				}
			}

			return acl;
		}
		
		private static  Map<String, Custom> decodeCustom(Deserializer d, boolean forOp) {
			Map<String, Custom> custom = null;
			int customSize = d.readInt();
			if (customSize > 0) {
				custom = new HashMap<>();
				for (int i=0; i<customSize; ++i) {
					String key = d.readString();
					String config = d.readString();
					Timestamp ts = null;
					if (!forOp) ts = d.readTimestamp(); else ts = Timestamp.oldest;	// operations carry no timestamp
					custom.put(key, new Custom(config, ts));
				}
			}
			
			return custom;
		}

		byte[] toBytes(boolean forOp) {
			Serializer s = SerializerBuilder.getDefault();
			if (!forOp) s.write(owner);
			// A presence byte, 1 or 0, tells fromBytes whether a public entry follows.
			if (publicAce != null) {
				s.write((byte) 1);
				s.write(publicAce);
			} else {
				s.write((byte) 0);
			}
			encodeAcl(s, permittedUserAcl, forOp);
			encodeAcl(s, groupAcl, forOp);
			encodeCustom(s, custom, forOp);
			// Writes nothing in full form, where the owner already leads the bytes.
			encodeOwner(s, owner, forOp);
			return s.finish();
		}

		private void encodeOwner(Serializer s, Dtuid owner, boolean forOp) {
			if (forOp) {
				if (owner != null) {
					s.write((byte) 1);	// for check
					s.write(owner);
				} else {
					s.write((byte) 0);	// for check
				}
			}
		}

		/**
		 * Folds all checks into one level, testing write before read. Master or owner, public
		 * write for all users, public write for logged-in users when logged in, or an explicit
		 * READ_WRITE user entry give READ_WRITE. The matching read checks give READ, and anything
		 * else gives NONE. The group ACL is not consulted. Example: an anonymous user, a public
		 * entry granting only logged-in read, and a READ user entry gives READ through the user
		 * entry.
		 */
		public FullPermission getPermission(Dtuid uid, UserType userType) {
			PublicPermission publicPermission = (publicAce != null) ? PublicPermission.fromCode(publicAce.getCode()) : null;
			Ace permittedAce = (permittedUserAcl != null) ? permittedUserAcl.get(uid) : null;
			FullPermission permittedPermission = (permittedAce != null) ? FullPermission.fromCode(permittedAce.getCode()) : null;
			boolean isMasterOrOwner = userType.equals(UserType.MASTER) || owner.equals(uid);
			// Every user type except ANONYMOUS counts as logged in.
			boolean isLoggedIn = !userType.equals(UserType.ANONYMOUS);

			if (isMasterOrOwner ||
				(publicPermission != null && publicPermission.hasAllUsersWritePermission()) ||
				(isLoggedIn && (publicPermission != null && publicPermission.hasAllLoginUsersWritePermission())) ||
				permittedPermission == FullPermission.READ_WRITE) {
				return FullPermission.READ_WRITE;
			} else if ((publicPermission != null && publicPermission.hasAllUsersReadPermission()) ||
				isLoggedIn && (publicPermission != null && publicPermission.hasAllLoginUsersReadPermission()) ||
				permittedPermission == FullPermission.READ) {
				return FullPermission.READ;
			}

			return FullPermission.NONE;
		}

		/**
		 * Returns as soon as any rule grants read access. Any user entry other than NONE counts,
		 * and ownership is checked last.
		 */
		public boolean isReadable(Dtuid uid, UserType userType) {
			if (userType.equals(UserType.MASTER)) return true;

			if (publicAce != null) {
				PublicPermission publicPermission = PublicPermission.fromCode(publicAce.getCode());
				if (publicPermission.hasAllUsersReadPermission()) return true;
				if (publicPermission.hasAllLoginUsersReadPermission()) {
					if (!userType.equals(UserType.ANONYMOUS)) return true;
				}
			}

			if (permittedUserAcl != null) {
				Ace ace = permittedUserAcl.get(uid);
				if (ace != null) {
					FullPermission permission = FullPermission.fromCode(ace.getCode());
					if (permission != FullPermission.NONE) return true;
				}
			}

			return owner.equals(uid);
		}

		/**
		 * Same order as isReadable, but only a READ_WRITE user entry grants write access.
		 */
		public boolean isWritable(Dtuid uid, UserType userType) {
			if (userType.equals(UserType.MASTER)) return true;

			if (publicAce != null) {
				PublicPermission permission = PublicPermission.fromCode(publicAce.getCode());
				if (permission.hasAllUsersWritePermission()) return true;
				if (permission.hasAllLoginUsersWritePermission()) {
					if (!userType.equals(UserType.ANONYMOUS)) return true;
				}
			}

			if (permittedUserAcl != null) {
				Ace ace = permittedUserAcl.get(uid);
				if (ace != null) {
					FullPermission permission = FullPermission.fromCode(ace.getCode());
					if (permission == FullPermission.READ_WRITE) return true;
				}
			}

			return owner.equals(uid);
		}

		/**
		 * When opTs is given it overwrites the incoming entry's own timestamp, mutating the
		 * caller's object. With no stored entry a copy is stored and true is returned; otherwise
		 * Ace.update decides.
		 */
		public boolean updatePublicAce(Ace opPublicAce, Timestamp opTs) {
			if (opPublicAce == null) return false;

			if (opTs != null) opPublicAce.setTimestamp(opTs);

			if (publicAce == null) {
				publicAce = new Ace(PublicPermission.fromCode(opPublicAce.getCode()), opPublicAce.getTimestamp());
				return true;
			}

			return publicAce.update(PublicPermission.fromCode(opPublicAce.getCode()), opPublicAce.getTimestamp());
		}

		/**
		 * Merges each incoming entry and removes the rejected ones from the caller's map, leaving
		 * only the changes that took effect. Example: incoming {A, B} where B's stored entry wins
		 * leaves {A} and returns true; if every entry is rejected the map ends empty and the
		 * result is false.
		 */
		public boolean updatePermittedUserAcl(Map<Dtuid, Ace> opPermittedUserAcl, Timestamp opTs) {
			if (opPermittedUserAcl == null) return false;

			// Removals wait for a second loop because removing keys while iterating keySet would
			// throw ConcurrentModificationException.
			List<Dtuid> notApplied = new ArrayList<>();
			for (Dtuid uid : opPermittedUserAcl.keySet()) {
				Ace ace = opPermittedUserAcl.get(uid);
				if (opTs != null) ace.setTimestamp(opTs);
				if (!updatePermittedUserAce(uid, FullPermission.fromCode(ace.getCode()), ace.getTimestamp())) {
					notApplied.add(uid);
				}
			}

			for (Dtuid uid : notApplied) {
				opPermittedUserAcl.remove(uid);
			}

			return opPermittedUserAcl.size() > 0;
		}

		/**
		 * Creates the map lazily; a uid with no stored entry is always accepted.
		 */
		boolean updatePermittedUserAce(Dtuid uid, FullPermission permission, Timestamp ts) {
			if (permittedUserAcl == null) permittedUserAcl = new HashMap<>();

			Ace ace = permittedUserAcl.get(uid);
			if (ace != null) {
				return ace.update(permission, ts);
			} else {
				permittedUserAcl.put(uid, new Ace(permission, ts));
				return true;
			}
		}

		/**
		 * Group counterpart of updatePermittedUserAcl, with the same pruning of the caller's map
		 * and the same result.
		 */
		public boolean updateGroupAcl(Map<Dtuid, Ace> opGroupAcl, Timestamp opTs) {
			if (opGroupAcl == null) return false;

			List<Dtuid> notApplied = new ArrayList<>();
			for (Dtuid uid : opGroupAcl.keySet()) {
				Ace ace = opGroupAcl.get(uid);
				if (opTs != null) ace.setTimestamp(opTs);
				if (!updateGroupAce(uid, FullPermission.fromCode(ace.getCode()), ace.getTimestamp())) {
					notApplied.add(uid);
				}
			}

			for (Dtuid uid : notApplied) {
				opGroupAcl.remove(uid);
			}

			return opGroupAcl.size() > 0;
		}

		boolean updateGroupAce(Dtuid uid, FullPermission rw, Timestamp ts) {
			if (groupAcl == null) groupAcl = new HashMap<>();

			Ace ace = groupAcl.get(uid);
			if (ace != null) {
				return ace.update(rw, ts);
			} else {
				groupAcl.put(uid, new Ace(rw, ts));
				return true;
			}
		}

		/**
		 * Custom counterpart of updatePermittedUserAcl, pruning rejected keys from the caller's
		 * map.
		 */
		public boolean updateCustom(Map<String, Custom> opCustom, Timestamp opTs) {
			if (opCustom == null) return false;
			
    		List<String> notApplied = new ArrayList<>();
    		for (String key : opCustom.keySet()) {
    			Custom custom = opCustom.get(key);
    			if (opTs != null) custom.setTimestamp(opTs);
				if (!updateCustomItem(key, custom.config, custom.ts)) {
					notApplied.add(key);
				}
    		}
    		
    		for (String key : notApplied) {
    			opCustom.remove(key);
    		}

    		return opCustom.size() > 0;
		}

		/**
		 * A new key is always stored; an existing one follows Custom.update's strictly-later rule.
		 */
		boolean updateCustomItem(String key, String value, Timestamp ts) {
			if (custom == null) custom = new HashMap<>();
			Custom c = custom.get(key);
			if (c != null) {
				return c.update(value, ts);
			} else {
				custom.put(key, new Custom(value, ts));
				return true;
			}
		}

		/**
		 * Rejects null and nullOne, so the nullOne placeholder from an op decode never replaces a
		 * real owner.
		 */
		public boolean updateOwner(Dtuid owner) {
			if (owner == null || owner.equals(Dtuid.nullOne)) return false;
			setOwner(owner);
			return true;
		}

		public Dtuid getOwner() {
			return owner;
		}

		/**
		 * Accepts any value without the checks in updateOwner.
		 */
		public void setOwner(Dtuid uid) {
			this.owner = uid;
		}

		public Ace getPublicAce() {
			return publicAce;
		}

		/**
		 * Returns the live map, or null, so changes to it alter this property.
		 */
		public Map<Dtuid, Ace> getPermittedUserAcl() {
			return permittedUserAcl;
		}

		public Map<Dtuid, Ace> getGroupAcl() {
			return groupAcl;
		}
		
		public Map<String, Custom> getCustom() {
			return custom;
		}
		
		/**
		 * Returns null both when there is no custom map and when the key is absent.
		 */
		public String getCustom(String key) {
			if (custom == null) return null;
			Custom c = custom.get(key);
			if (c == null) return null;
			return c.config;
		}

		@Override
		public String toString() {
			return "{" +
					"owner=" + owner +
					", publicAce=" + publicAce +
					", permittedUserAcl=" + permittedUserAcl +
					", groupAcl=" + groupAcl +
					", custom=" + custom +
					'}';
		}

		/**
		 * Copies the maps and clones each Ace. Custom items are rebuilt from the same config and
		 * Timestamp references, and the owner is shared.
		 */
		@Override
		public DataProperty clone() {
			Map<Dtuid, Ace> userAcl = null;
			if (permittedUserAcl != null) {
				userAcl = new HashMap<>();
				for (Entry<Dtuid, Ace> e : permittedUserAcl.entrySet()) {
					userAcl.put(e.getKey(), e.getValue().clone());
				}
			}

			Map<Dtuid, Ace> groupAcl = null;
			if (this.groupAcl != null) {
				groupAcl = new HashMap<>();
				for (Entry<Dtuid, Ace> e : this.groupAcl.entrySet()) {
					groupAcl.put(e.getKey(), e.getValue().clone());
				}
			}

			Map<String, Custom> custom = null;
			if (this.custom != null) {
				custom = new HashMap<>();
				for (Entry<String, Custom> e : this.custom.entrySet()) {
					custom.put(e.getKey(), new Custom(e.getValue().config, e.getValue().ts));
				}
			}

			return new DataProperty(this.owner, this.publicAce != null ? this.publicAce.clone() : null, userAcl, groupAcl, custom);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof DataProperty)) return false;
			DataProperty property = (DataProperty) o;
			if (!owner.equals(property.owner)) return false;
			if (publicAce != null ? !publicAce.equals(property.publicAce) : property.publicAce != null) return false;
			if (permittedUserAcl != null ? !permittedUserAcl.equals(property.permittedUserAcl) : property.permittedUserAcl != null)
				return false;
			if (groupAcl != null ? !groupAcl.equals(property.groupAcl) : property.groupAcl != null) return false;
			// A null custom map differs from an empty one, as with the other maps.
			return custom != null ? property.custom != null && custom.entrySet().equals(property.custom.entrySet()) : property.custom == null;
		}

		@Override
		public int hashCode() {
			int result = owner.hashCode();
			result = 31 * result + (publicAce != null ? publicAce.hashCode() : 0);
			result = 31 * result + (permittedUserAcl != null ? permittedUserAcl.hashCode() : 0);
			result = 31 * result + (groupAcl != null ? groupAcl.hashCode() : 0);
			result = 31 * result + (custom != null ? custom.hashCode() : 0);
			return result;
		}
	}

}

/*
 * Holds one public permission and a map from user uid to permission, and converts both to and from
 * the DataProperty the SDK stores. Users are keyed by uid, so setting the same user twice keeps
 * only the last permission.
 */
package com.naver.kaleido;

import java.util.HashMap;
import java.util.Map;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * The access list of a data type: a public permission and the permissions of single users.
 */
public class KaleidoAcl {
    private final PublicPermission publicPermission;
    private final Map<Dtuid, FullPermission> users = new HashMap<>();

    private KaleidoAcl(PublicPermission publicPermission) {
        this.publicPermission = publicPermission;
    }

    /**
     * Copies the user map into this ACL's own map, so later changes to either ACL's users do not
     * reach the other.
     */
    public KaleidoAcl(KaleidoAcl other) {
        this(other.publicPermission);
        users.putAll(other.users);
    }

    public static KaleidoAcl create(PublicPermission publicPermission) {
        return new KaleidoAcl(publicPermission);
    }

    public PublicPermission getPublicPermission() {
        return publicPermission;
    }

    /**
     * Null when the user has no permission of its own.
     */
    public Permission getPermission(KaleidoUser user) {
        FullPermission p = users.get(user.getUid());
        // Only READ_WRITE and READ are mapped back. Any other FullPermission, or a user with no
        // entry, yields null.
        return p == FullPermission.READ_WRITE ? Permission.READ_WRITE : p == FullPermission.READ ? Permission.READ : null;
    }

    public void setPermission(KaleidoUser user, Permission permission) {
        users.put(user.getUid(), FullPermission.fromPermission(permission));
    }

    DataProperty toDataProperty() {
        // The map stays null when no user has a permission, so an ACL without users is stored with
        // a null user list rather than an empty map.
        Map<Dtuid, Ace> acl = null;
        if (!users.isEmpty()) {
            acl = new HashMap<>();
            for (Map.Entry<Dtuid, FullPermission> e : users.entrySet()) {
                acl.put(e.getKey(), new Ace(e.getValue()));
            }
        }
        return new DataProperty(Dtuid.nullOne, publicPermission == null ? null : new Ace(publicPermission), acl, null);
    }

    static KaleidoAcl toKaleidoAcl(DataProperty property) {
        Ace publicAce = property.getPublicAce();
        // A missing public ACE gives a null public permission. Each user ACE is turned back into a
        // FullPermission by its code.
        KaleidoAcl acl = new KaleidoAcl(publicAce == null ? null : PublicPermission.fromCode(publicAce.getCode()));
        if (property.getPermittedUserAcl() != null) {
            for (Map.Entry<Dtuid, Ace> e : property.getPermittedUserAcl().entrySet()) {
                acl.users.put(e.getKey(), FullPermission.fromCode(e.getValue().getCode()));
            }
        }
        return acl;
    }
}

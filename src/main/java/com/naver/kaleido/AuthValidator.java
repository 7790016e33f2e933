package com.naver.kaleido;

/**
 * Checks that an Authentication fits a client's owner.
 */
class AuthValidator {
    /**
     * Only an Authentication of the owner's own user type fits.
     */
    static boolean checkAuthType(UserType ownerType, Authentication auth) {
        return auth != null && auth.getOwnerType() == ownerType;
    }
}

/*
 * Immutable bundle of identity settings (user ids, id source, tracking id and provider, Firebase
 * app instance id, and two flags), assembled through the nested Builder. Validating setters throw
 * InvalidFieldException before storing anything, so a rejected value leaves earlier builder state
 * intact. Some setters change other fields too: the Firebase id turns useFirebase on, a custom id
 * and an id source replace each other, and an empty tracking id resets the provider.
 */
package io.belriza;

class IdentityConfig {
    final String userId;
    final String customUserId;
    final UserIdSource userIdSource;
    final String trackingId;
    final String trackingProvider;
    final String firebaseAppInstanceId;
    final boolean useFirebase;
    final boolean enabled;

    IdentityConfig(String userId, String customUserId, UserIdSource userIdSource, String trackingId, String trackingProvider, String firebaseAppInstanceId, boolean useFirebase, boolean enabled) {
        this.userId = userId;
        this.customUserId = customUserId;
        this.userIdSource = userIdSource;
        this.trackingId = trackingId;
        this.trackingProvider = trackingProvider;
        this.firebaseAppInstanceId = firebaseAppInstanceId;
        this.useFirebase = useFirebase;
        this.enabled = enabled;
    }

    /**
     * Starts with no ids, provider "advertiserId", Firebase off and enabled on. build can be
     * called repeatedly, and each call captures the values current at that moment.
     */
    static class Builder {
        private String userId = null;
        private String customUserId = null;
        private UserIdSource userIdSource = null;
        private String trackingId = null;
        private String trackingProvider = "advertiserId";
        private String firebaseAppInstanceId = null;
        /**
         * Boxed, but only ever assigned from primitive booleans here, so the unboxing in build
         * always finds a value.
         */
        private Boolean useFirebase = false;
        private boolean enabled = true;

        Builder() {
        }
        IdentityConfig build() {
            return new IdentityConfig(userId, customUserId, userIdSource, trackingId, trackingProvider, firebaseAppInstanceId, useFirebase, enabled);
        }

        Builder setUseFirebase(boolean useFirebase) {
            this.useFirebase = useFirebase;
            return this;
        }
        Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * This and setUserIdSource overwrite each other: custom id sets the source to BelriZa,
         * and setting a source clears the custom id. The last call wins.
         */
        Builder setCustomUserId(String customId) {
            this.customUserId = customId;
            this.userIdSource = UserIdSource.BelriZa;
            return this;
        }

        Builder setFirebaseAppInstanceId(String firebaseAppInstanceId) throws InvalidFieldException {
            // The exception reports bounds of 8 to 256 ASCII characters. A valid id also switches
            // useFirebase on, though a later setUseFirebase(false) can turn it off again while
            // keeping the id.
            if (!Validator.isValidFirebaseAppInstanceId(firebaseAppInstanceId)) {
                throw new InvalidFieldException("firebaseAppInstanceId", firebaseAppInstanceId, 8, 256, "ASCII");
            }
            this.firebaseAppInstanceId = firebaseAppInstanceId;
            this.useFirebase = true;
            return this;
        }

        Builder setUserIdSource(UserIdSource userIdSource) {
            this.userIdSource = userIdSource;
            customUserId = null;
            return this;
        }

        Builder setTrackingId(String trackingId, String trackingProvider) throws InvalidFieldException {
            // A null tracking id skips validation and is accepted. The provider is validated in
            // every case, even when it is about to be replaced.
            if ((trackingId != null) && !Validator.isValidTrackingId(trackingId))
                throw new InvalidFieldException("trackingId", trackingId, 4096, "ASCII");
            if (!Validator.isValidTrackingProvider(trackingProvider)) {
                throw new InvalidFieldException("trackingProvider", trackingProvider, 4096, "ASCII");
            }
            this.trackingId = trackingId;
            // When StringUtils.isEmpty reports the tracking id as empty, the provider argument is
            // ignored and "advertiserId" is stored in its place.
            if (StringUtils.isEmpty(trackingId)) {
                this.trackingProvider = "advertiserId";
            } else {
                this.trackingProvider = trackingProvider;
            }
            return this;
        }

        Builder setUserId(String userId) throws InvalidFieldException {
            // The exception reports bounds of 1 to 4096 ASCII characters. Because it is thrown
            // before the assignment, the previous userId stays in place.
            if (!Validator.isValidUserId(userId)) {
                throw new InvalidFieldException("userId", userId, 1, 4096, "ASCII");
            }
            this.userId = userId;
            return this;
        }
    }
}

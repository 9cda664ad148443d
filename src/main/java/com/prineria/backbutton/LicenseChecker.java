/*
 * Validates, in the constructor, a license key of the form prefix-seed-signature with an optional
 * fourth device code. The signature must equal the grouped base32 digest of the prefix, one secret
 * string and the seed. The prefix must be the product id. The device code must equal the digest of
 * the prefix, a second secret string and the device ID from DeviceIdFetcher. getStatus reports the
 * first check that failed, or Valid.
 */
package com.prineria.backbutton;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LicenseChecker implements DeviceIdFetcher.DeviceIdListener {
    enum LicenseStatus {
        Valid(-1),
        NoActivationCode(-1),
        InvalidLicenseFormat(R.string.invalid_license),
        LicenseNotForThisProduct(R.string.the_license_is_not_for_this_product),
        LicenseNotForThisDevice(R.string.the_license_is_not_for_this_device),
        CannotDetermineDeviceId(R.string.the_license_cannot_be_validated_because_the_device_ID_cannot_be_determined);
        LicenseStatus(int message) {
            // A message id of -1 marks statuses with no message. The others are resolved once from
            // LicenseManager.resources when the enum is first used, so that field must be set
            // before then.
            this.message = message == -1 ? "" : LicenseManager.resources.getString(message);
        }
        private String message;
        /**
         * Returns the message, which is empty for Valid and NoActivationCode.
         */
        @Override public String toString() { return message; }
    }
    private String secretPrefix, secretSuffix;
    private DeviceIdFetcher deviceIdResolver;
    private String deviceId;
    private LicenseStatus status;
    private String formattedKey;
    private String licenseKey = "";
    private final int productId;
    private int seedValue;

    public LicenseChecker(int productId, String licenseKey, boolean isInAppLicense) {
        formattedKey = "";
        this.productId = productId;
        this.licenseKey = licenseKey;
        secretPrefix = BackButtonHelper.getName(0);
        secretSuffix = BackButtonHelper.getName(1);
        // In-app licenses extend both secret strings, so their keys verify against different
        // digests.
        if (isInAppLicense) {
            secretPrefix += BackButtonHelper.getName(6);
            secretSuffix += BackButtonHelper.getName(7);
        }
        deviceIdResolver = DeviceIdFetcher.getInstance();
        validateLicense(licenseKey);
    }
    private void validateLicense(String licenseKey) {
        // Starts at the failing status; each early return below leaves the status of the last
        // check reached.
        status = LicenseStatus.InvalidLicenseFormat;
        if (licenseKey == null) return;
        String[] parts = licenseKey.split("-");
        // A key with three parts can at most reach NoActivationCode; fewer than three or more than
        // four parts stay InvalidLicenseFormat.
        if (parts.length < 3 || parts.length > 4) return;
        String prefix = parts[0];
        String seed = parts[1];
        String signature = parts[2];
        // The formatted key leaves out the fourth part.
        formattedKey = String.format("%s-%s-%s", prefix, seed, signature);
        String secret = String.format("%s%s%s", prefix, secretPrefix, seed);
        byte[] digest = BackButtonHelper.digestString(secret);
        String expectedSignature = BackButtonHelper.encodeBase32Grouped(digest, 40, false, "-", 8, false);
        // compareTo returns 0 only for an exact, case-sensitive match.
        int signatureDiff = signature.compareTo(expectedSignature);
        if(signatureDiff != 0) return;
        byte[] seedBytes = BackButtonHelper.parseBase32ToBytes(seed, 32, false);
        // The first four decoded seed bytes are read as a little-endian int, which is stored even
        // if the product check then fails.
        int seedValue = ByteBuffer.wrap(seedBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        this.seedValue = seedValue;
        // The product id's decimal text must equal the prefix exactly: productId 12 accepts "12"
        // but not "012".
        int productDiff = String.valueOf(productId).compareTo(prefix);
        if (productDiff != 0) {
            status = LicenseStatus.LicenseNotForThisProduct;
            return;
        }
        if (parts.length != 4) {
            status = LicenseStatus.NoActivationCode;
            return;
        }
        String errorCode = parts[3];
        deviceId = "";
        // deviceId is reset first and is filled only if onDeviceId runs before the length check
        // below; otherwise the result is CannotDetermineDeviceId.
        deviceIdResolver.fetch();
        deviceIdResolver.addListener(this);
        if (deviceId.length() == 0) {
            status = LicenseStatus.CannotDetermineDeviceId;
            return;
        }
        secret = String.format("%s%s%s", prefix, secretSuffix, deviceId);
        digest = BackButtonHelper.digestString(secret);
        String expectedErrorCode = BackButtonHelper.encodeBase32Grouped(digest, 40, false, "-", 8, false);
        int codesDiff = errorCode.compareTo(expectedErrorCode);
        if (codesDiff == 0) status = LicenseStatus.Valid;
        else status = LicenseStatus.LicenseNotForThisDevice;
    }

    public int getSeedValue() {
        return seedValue;
    }

    @Override
    public void onDeviceId(String deviceId, DeviceIdFetcher.DeviceIdResult result) {
        this.deviceId = deviceId;
        deviceIdResolver.removeListener(this);
    }

    public LicenseStatus getStatus() {
        return status;
    }

    public String getFormattedKey() {
        return formattedKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }
}

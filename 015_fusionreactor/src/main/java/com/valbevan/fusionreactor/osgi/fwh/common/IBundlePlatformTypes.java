/*
 * Holds the shared edition vocabulary: manifest strings with matching int codes for product types,
 * plus three enums for licence level, deployment edition and instance kind. Each enum constant
 * carries a display name, which toString returns, and a short code. The enums and the plain
 * constants are independent, and no method here converts a manifest string or an int into an enum
 * value.
 */
package com.valbevan.fusionreactor.osgi.fwh.common;

public interface IBundlePlatformTypes {

    String MANIFEST_TYPE_FRAM="FRAM";
    String MANIFEST_TYPE_ENTERPRISE="Enterprise";
    String MANIFEST_TYPE_STANDARD="Standard";
    String MANIFEST_TYPE_UNIVERSAL="Universal";
    String MANIFEST_TYPE_ULTIMATE="Ultimate";

    /**
     * The int codes run from 0 to 4 in the same order as the manifest type strings above, so
     * TYPE_STANDARD (2) pairs with MANIFEST_TYPE_STANDARD.
     */
    int TYPE_FRAM=0;
    int TYPE_ENTERPRISE=1;
    int TYPE_STANDARD=2;
    int TYPE_UNIVERSAL=3;
    int TYPE_ULTIMATE=4;

    public enum EPlatformType {
        UnLicensed("FusionReactor is UnLicenced", "unlicensed"),
        Standard("FusionReactor Standard", "standard"),
        Enterprise("FusionReactor Enterprise", "enterprise"),
        Ultimate("FusionReactor Ultimate", "ultimate");
        private final String friendlyName;
        private final String code;
        EPlatformType(String friendlyName, String code) {
            this.friendlyName = friendlyName;
            this.code = code;
        }
        /**
         * Compares the code rather than the constant, so both Enterprise and Ultimate count as
         * enterprise, while UnLicensed and Standard do not.
         */
        public boolean isEnterprise() { return code.equals("enterprise") || code.equals("ultimate"); }
        public boolean isUltimate() { return code.equals("ultimate"); }
        public String getFriendlyName() { return friendlyName; }
        public String getCode() { return code; }

        public String toString() {
            return friendlyName;
        }
    }


    public static final String MANIFEST_EDITION_ANY="Any";
    public static final String MANIFEST_EDITION_CLOUD="Cloud";

    public static final String MANIFEST_EDITION_PREP ="Prem";

    /**
     * Code values are lower case ("any", "cloud", "prem") while the MANIFEST_EDITION strings above
     * are capitalised, so a manifest value equals a code only under a case-insensitive comparison.
     */
    public static enum EBundleEditions {
        Any("Any Platform Edition", "any"),
        Cloud("FusionReactor Cloud Edition", "cloud"),
        Prem("FusionReactor On-Premise Edition", "prem");
        private final String friendlyName;
        private final String code;
        EBundleEditions(String friendlyName, String code) {
            this.friendlyName = friendlyName;
            this.code = code;
        }
        public String getCode() { return code; }
        public String getFriendlyName() { return friendlyName; }
        public String toString() {
            return friendlyName;
        }
    }

    public static enum EInstanceType {
        FRAM("FusionReactor Administration Manager", "FRAM"),
        INSTANCE("FusionReactor Instance", "INSTANCE");
        private final String friendlyName;
        private final String code;
        EInstanceType(String friendlyName, String code) {
            this.friendlyName = friendlyName;
            this.code = code;
        }
        public String getFriendlyName() { return friendlyName; }
        public String getCode() { return code; }
        public String toString() {
            return friendlyName;
        }
    }

}

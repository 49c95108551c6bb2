package com.valbevan.fusionreactor.osgi.fwh.common;

/**
 * Area of common types between the FWH and FRAM.
 *
 * These are shared so the FRAM can decide which types
 * of plugin it will consider valid to load.
 *
 */
public interface IBundlePlatformTypes {

    // -- Bundle types
	String MANIFEST_TYPE_ENTERPRISE = "Enterprise";
	/**
	 * Manifest strings pair with the TYPE_ ints below by name; the numbers do not follow
	 * declaration order, FRAM being 0.
	 */
	String MANIFEST_TYPE_FRAM = "FRAM";
	String MANIFEST_TYPE_STANDARD = "Standard";
	String MANIFEST_TYPE_UNIVERSAL = "Universal"; // often use in bundles that don't care about which version
    String MANIFEST_TYPE_ULTIMATE = "Ultimate";

    int TYPE_ENTERPRISE = 1;
    int TYPE_FRAM = 0;
    int TYPE_STANDARD = 2;
    int TYPE_UNIVERSAL = 3;
    int TYPE_ULTIMATE = 4;

    // -- Bundle editions
    String MANIFEST_EDITION_ANY = "Any";
    String MANIFEST_EDITION_CLOUD = "Cloud";
    /**
     * The value is "Prem", matching the EBundleEditions constant, despite the constant's name.
     */
    String MANIFEST_EDITION_PREP = "Prem";

    /**
     * The host platform license edition. The editions are matched to the bundles.
     * The bundles have a manifest header named "FusionReactor-Edition" whose value matches
     * the name of a constant of this enumeration.
     */
    enum EBundleEditions {
        /**
         * Manifest headers are matched on the constant name such as "Cloud", not on the lowercase
         * code; toString gives the friendly name, so use name() to write a value back out.
         */
        Any("Any Platform Edition", "any"),
        Cloud("FusionReactor Cloud Edition", "cloud"),
        Prem("FusionReactor On-Premise Edition", "prem");

        private final String friendlyName;
        private final String code;

        EBundleEditions(String friendlyName, String code) {
            this.friendlyName = friendlyName;
            this.code = code;
        }
        public String getCode() {
            return code;
        }
        public String getFriendlyName() {
            return friendlyName;
        }
        public String toString() {
            return friendlyName;
        }
    }

    /**
	 * Enum to provide all the possible options for a host platform
     */

	public enum EPlatformType {

        // host platform
        UnLicensed("FusionReactor is UnLicenced", "unlicensed"),
		Standard("FusionReactor Standard", "standard"),
		Enterprise("FusionReactor Enterprise","enterprise"),
		Ultimate("FusionReactor Ultimate", "ultimate");

		private final String friendlyName;
		private final String code;

		private EPlatformType(String friendlyName, String code) {
			this.friendlyName = friendlyName;
			this.code = code;
		}
		/**
		 * Ultimate counts as enterprise as well, so an isEnterprise check admits both tiers.
		 */
		public boolean isEnterprise() {
			return (code.equals("enterprise") || code.equals("ultimate"));
		}
        public boolean isUltimate() {
            return (code.equals("ultimate"));
        }
		public String getFriendlyName() {
			return friendlyName;
		}
		public String getCode() {
			return code;
		}
		public String toString() {
			return friendlyName;
		}
	}

    /**
     * What type of platform is the bundle designed for.
     */
    public enum EInstanceType {
        // host platform
        FRAM("FusionReactor Administration Manager", "FRAM"),
        INSTANCE("FusionReactor Instance","INSTANCE");

        private final String friendlyName;
        private final String code;

        private EInstanceType(String friendlyName, String code) {
            this.friendlyName = friendlyName;
            this.code = code;
        }
        public String getFriendlyName() {
            return friendlyName;
        }
        public String getCode() {
            return code;
        }
        public String toString() {
            return friendlyName;
        }
    }

}

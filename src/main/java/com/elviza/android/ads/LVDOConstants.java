/*
 * Collects the constants the package shares: intent extra keys and a broadcast action, server URLs
 * built from one host plus fixed paths, timeouts and retry limits, log names and privacy-related
 * keys. Three enums map constants to strings: partner descriptions, partner identifiers, and ad
 * status names paired with codes. Two static fields are mutable and can be changed by any class in
 * the package.
 */
package com.elviza.android.ads;

public class LVDOConstants {
	static final String EXTRA_AD_REQUEST = "extra_chocolate_ad_request";
	static final String EXTRA_AD_PLACEMENT = "extra_chocolate_ad_placement";
	static final String EXTRA_VAST_DATA = "extra_vast_data";
	static final String EXTRA_IS_VPAID = "extra_is_vpaid";
	static final String EXTRA_AD_REWARD = "extra_ad_reward";
	static final String BROADCAST_ACTION = "com.vdopia.ads.lw.CHOCOLATE_BROADCAST";
	public static final String URL_EXTRA = "extra_url";

	static final String PREFETCH_PREROLL_KEY = "prefetch_preroll";

	public static final String ENDPOINTS_DOMAIN = "serve.pubapp.network";
	static final String DEVICE_TYPE_KEY = "devicetype";
	public static final int HTTP_CONNECT_TIMEOUT_MILLIS = 10000;
	static final String CONFIG_PATH = "/adserver/ssp/getconfig";
	static final String INIT_CONFIG_PATH_PREFIX = "/adserver/ssp/v4/getinitconfig/";
	/**
	 * Compile-time constant strings like these are inlined into every class that uses them, so
	 * changing the host or a path requires recompiling those classes too; INIT_CONFIG_URL ends in
	 * a slash so callers append the next path segment.
	 */
	static final String INIT_CONFIG_URL = "https://"+ ENDPOINTS_DOMAIN + INIT_CONFIG_PATH_PREFIX;
	static final String CONFIG_URL = "https://"+ ENDPOINTS_DOMAIN + CONFIG_PATH;
	/**
	 * String.format needs four arguments here, the first being the host, which is not fixed to
	 * ENDPOINTS_DOMAIN; passing fewer throws MissingFormatArgumentException.
	 */
	static final String AD_PLACEMENT_URL_FORMAT = "https://%s/adserver/ssp/v4/config/%s/adplacements/%s/%s";
	static final String TRACKING_URL = "https://" + ENDPOINTS_DOMAIN + "/trk";
	public static final String SDK_VERSION = "5.1.6";

	static final int DEFAULT_TIMEOUT_MILLIS = 6000;
	static final int LOAD_TIMEOUT_MILLIS = 35000;
	static final int MAX_RETRIES = 5;
	static final long DELAY_MILLIS = 2000;
	static final int REQUEST_CODE = 777;
	static final String HTTPS_PREFIX = "https://";

	static final String TEST_LOGS_NAME = "testlogs";
	static final String MEDIATION_LOGS_NAME = "medlogs";
	static final String TRACKING_LOGS_NAME = "trklogs";

	static final String VPAID_PLAYER_URL = "file:android_asset/vpaid_player.html";
	static final String OMSDK_SCRIPT_PATH = "om/omsdk_v1.js";

	static final String PLATFORM_NAME = "Chocolateplatform";
	static final String SIGNAL_CODE_BLANK = "1---", SIGNAL_CODE_MASKED = "1NNN";
	static final String STATE_CODE = "StateCode";
	static final String COUNTRY_CODE = "CountryCode";
	static final String US_PRIVACY_STRING = "IABUSPrivacy_String";
	static final String PUBLISHER_DOMAIN = "PublisherDomain";
	static final String CATEGORY = "Category";
	static final String APP_NAME = "AppName";
	static final String APP_DOMAIN = "AppDomain";
	static final String REQUESTER = "Requester";
	static final String APP_STORE_URL = "AppStoreUrl";
	static final String APP_SITE_DETAIL = "AppSiteDetail";

	/**
	 * toString returns the readable description instead of the constant name, so concatenating a
	 * constant into text shows the description.
	 */
	public enum PARTNERS_DESCRIPTION {
		ALL("All Adapters Plus Yield Optimization"),
		CHOCOLATE("Chocolate Platform Adapter Only"),
		AMAZON("Amazon Ads Adapter Only"),
		CRITEO("Criteo Adapter Only"),
		MOPUB("MoPub Adapter Only"),
		NIMBUS("Nimbus Adapter Only"),
		PREBID("Prebid Adapter Only"),
		PANGLE("Pangle Adapter Only"),
		OGURY("Ogury Adapter Only"),
		VUNGLE("Vungle Adapter Only"),
		ADCOLONY("AdColony Adapter Only"),
		FACEBOOK("Facebook Adapter Only"),
		FYBER("Fyber Adapter Only"),
		GOOGLEADMOB("Google Admob Adapter Only"),
		YAHOO("Yahoo Adapter Only"),
		UNITY("Unity Adapter Only"),
		TAPJOY("Tapjoy Adapter Only"),
		APPLOVIN("AppLovin Adapter Only"),
		APPLOVINMAX("AppLovinMAX Adapter Only"),
		TAM("TAM Adapter Only"),
		HYPRMX("HyprMX Adapter Only"),
		SMAATO("Smaato Adapter Only"),
		/**
		 * The constant order differs from PARTNER, where PANGLE comes before PREBID, so ordinal()
		 * values do not line up between the two enums; match them by name() instead.
		 */
		GOOGLE("Google Adapter Only");

		PARTNERS_DESCRIPTION(String description) {
			this.description = description;
		}

		private final String description;

		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * toString gives a lowercase identifier for every constant except ALL, so valueOf cannot parse
	 * a toString result back for any constant but ALL.
	 */
	public enum PARTNER {
		ALL("ALL"),
		CHOCOLATE("chocolate"),
		AMAZON("amazon"),
		CRITEO("criteo"),
		MOPUB("mopub"),
		NIMBUS("nimbus"),
		PANGLE("pangle"),
		PREBID("prebid"),
		OGURY("ogury"),
		VUNGLE("vungle"),
		ADCOLONY("adcolony"),
		FACEBOOK("facebook"),
		FYBER("fyber"),
		GOOGLEADMOB("googleadmob"),
		YAHOO("yahoo"),
		UNITY("unity"),
		TAPJOY("tapjoy"),
		APPLOVIN("applovin"),
		APPLOVINMAX("applovinmax"),
		TAM("tam"),
		HYPRMX("hyprmx"),
		SMAATO("smaato"),
		GOOGLE("google");

		PARTNER(String partnerName) {
			this.partnerName = partnerName;
		}

		private final String partnerName;

		@Override
		public String toString() {
			return partnerName;
		}
	}

	/**
	 * Neither field is final; each starts at its default (null, false) until some class in the
	 * package assigns it.
	 */
	static String cachedString;
	static boolean cachedFlag;

	/**
	 * Each status pairs a name with a code; the last four statuses all use code "0", so getCode
	 * alone cannot tell them apart and getName must be used.
	 */
	enum LVDOAdStatus {
		RECYCLED("recycled", "1005"),
		WON("ssp_win", "1001"),
		LOST("ssp_lost", "1002"),
		AD_AVAILABLE("si", "1012"),
		RESPONSE_EMPTY("ui", "3004"),
		MALFORMED_RESPONSE("resp_err", "3006"),
		TIMEOUT("timeout", "3011"),
		CONCURRENT_REJECT("concurrent_reject", "3015"),
		BLKED_AD_CONTROL("blked_ad_control", "3040"),
		BLKED_CAP("blked_cap", "3041"),
		BLKED_PACING("blked_pacing", "3042"),
		AD_AVAILABLE_AFTER_AUCTION("si_to", "1013"),
		AD_NOT_AVAILABLE_AFTER_AUCTION("ui_to", "3005"),
		NON_SECURE("non_secure_response", "3024"),
		AD_EXPIRE_EVENT("attempt_to_start_expired_ad", "0"),
		VIEW_IMPRESSION("vi", "0"),
		CLICK_IMPRESSION("cl", "0"),
		FAILED_TO_INITIALIZE("fti", "0");

		LVDOAdStatus(String statusName, String statusCode) {
			this.statusName = statusName;
			this.statusCode = statusCode;
		}

		/**
		 * Not final, but assigned only in the constructor shown, so each constant's pair stays
		 * fixed.
		 */
		private String statusName;
		private String statusCode;

		String getCode() {
			return statusCode;
		}

		String getName() {
			return statusName;
		}
	}
}

package com.lorrenex.xtranslator.config;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Stores and validates JWT license tokens.
 * <p>
 * Token format (HS256-style, but not signed via a secret — validated by content):
 * <pre>
 * header:  {"alg":"HS256","typ":"JWT"}
 * payload: {"application":"xtranslator","license":"pro",
 *          "users":1,"issued":1770989605,"expires":3055425157}
 * </pre>
 * <p>
 * Validation rules:
 * <ol>
 *   <li>Token must be a valid 3-part base64url JWT</li>
 *   <li>Payload must contain application == {@value #EXPECTED_APP_NAME}</li>
 *   <li>Payload "expires" must be in the future</li>
 *   <li>Pro mode is active when "license" claim == "pro"</li>
 * </ol>
 * <p>
 * No signature verification is performed here.
 */
@Slf4j
public class LicenseService {
	
	public static final String JWT_TOKEN_KEY = "jwt.token";
	
	/**
	 * Result type for the token validation operation.
	 */
	public static final class TokenValidationResult {
		public final boolean valid;
		public final String message;
		
		private TokenValidationResult(boolean valid, String message) {
			this.valid = valid;
			this.message = message;
		}
		
		static TokenValidationResult ok() {
			return new TokenValidationResult(true, "");
		}
		
		static TokenValidationResult error(String message) {
			return new TokenValidationResult(false, message);
		}
	}
	
	/**
	 * Parsed info that is stored for Pro license check and display.
	 */
	public static final class LicenseInfo {
		public final String application;
		public final String license;
		public final String email;
		public final long expires;
		/** expires as an US short date */
		public final String expiresFormatted;
		
		public LicenseInfo(String application, String license, long expires) {
			this(application, "", license, expires);
		}
		
		public LicenseInfo(String application, String email, String license, long expires) {
			this.application = application;
			this.email = (email.isEmpty()) ? "" : email;
			this.license = license;
			this.expires = expires;
			LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(expires), ZoneId.systemDefault());
			this.expiresFormatted = dt.format(US_DATE_FORMAT);
		}
	}
	
	/**
	 * Format of expiration value.
	 */
	private static final DateTimeFormatter US_DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	
	/** Singleton instance of the license service. */
	private static LicenseService instance;
	
	/** Value that should exist in the JWT token as the 'application' claim. */
	private static final String EXPECTED_APP_NAME = "xtranslator-lite";
	
	/** Is the PRO acquired? */
	private boolean proLicense = false;
	/** Info of the currently applied token, null if no valid token is applied. */
	private LicenseInfo licenseInfo = null;
	
	/**
	 * Instantiates the service.
	 */
	private LicenseService() {
		// do nothing
	}
	
	public static LicenseService getInstance() {
		if (instance == null) {
			instance = new LicenseService();
		}
		return instance;
	}
	
	/**
	 * Loads the persisted token from settings on startup.
	 */
	public void initialize(UserSettings userSettings) {
		log.info("License service initialized, expected product name: '{}'", EXPECTED_APP_NAME);
		String token = userSettings.get(JWT_TOKEN_KEY, "").trim();
		if (token.isEmpty()) {
			log.info("No license token found — running in Basic mode");
			return;
		}
		TokenValidationResult result = applyToken(token);
		if (!result.valid) {
			log.warn("Saved license token is not valid: {}", result.message);
		}
	}
	
	// ---------------------------------------------------------
	// Core logic
	// ---------------------------------------------------------
	
	/**
	 * Checks whether token is correct, usable, current and pro. If valid
	 * replaces the current license token.
	 *
	 * @param token JWT token string (3 base64url-encoded parts separated by dots)
	 * @return result with valid=true and empty message on success;
	 *         valid=false and a human-readable reason on any failure.
	 */
	public TokenValidationResult applyToken(String token) {
		Optional<LicenseInfo> opt = decodeToken(token);
		if (opt.isEmpty()) {
			proLicense = false;
			licenseInfo = null;
			return TokenValidationResult.error("Token is invalid or malformed.");
		}
		LicenseInfo li = opt.get();
		if (!EXPECTED_APP_NAME.equalsIgnoreCase(li.application)) {
			log.warn("App name mismatch: expected '{}', token contains '{}'", EXPECTED_APP_NAME, li.application);
			proLicense = false;
			licenseInfo = null;
			return TokenValidationResult.error("Token is for application \"" + li.application + "\", " +
					"but this application is \"" + EXPECTED_APP_NAME + "\".");
		}
		long now = Instant.now().getEpochSecond();
		if (li.expires < now) {
			log.warn("License token expired on {}", li.expiresFormatted);
			proLicense = false;
			licenseInfo = null;
			return TokenValidationResult.error("License token expired on " + li.expiresFormatted + ".");
		}
		if (!"pro".equalsIgnoreCase(li.license)) {
			log.warn("License type is not pro: {}", li.license);
			proLicense = false;
			licenseInfo = null;
			return TokenValidationResult.error(
					"Token does not grant a Pro license (type: \"" + li.license + "\")."
			);
		}
		proLicense = true;
		licenseInfo = li;
		log.info("Pro license active, expires {}", li.expiresFormatted);
		return TokenValidationResult.ok();
	}
	
	/**
	 * Decodes the payload part of a JWT token and extracts claims.
	 * Does NOT verify the signature.
	 *
	 * @param token JWT string
	 * @return populated {@link LicenseInfo} or empty if the token is unparseable
	 */
	public Optional<LicenseInfo> decodeToken(String token) {
		if (token == null || token.isBlank()) return Optional.empty();
		
		String[] parts = token.trim().split("\\.");
		if (parts.length != 3) return Optional.empty();
		
		try {
			// Payload is the second part, base64url-encoded JSON
			byte[] payloadBytes = Base64.getUrlDecoder().decode(padBase64(parts[1]));
			String payload = new String(payloadBytes, StandardCharsets.UTF_8);
			log.debug("JWT payload: {}", payload);
			
			String application = extractString(payload, "application");
			String license = extractString(payload, "license");
			long expires = extractLong(payload, "expires");
			if (application == null || license == null || expires == 0) {
				log.warn("JWT payload missing required fields: {}", payload);
				return Optional.empty();
			}
			// Email is optional.
			String email = extractString(payload, "email");
			if (email == null) {
				email = "";
			}
			return Optional.of(new LicenseInfo(application, email, license, expires));
		} catch (Exception e) {
			log.warn("Failed to decode JWT token: {}", e.getMessage());
			return Optional.empty();
		}
	}
	
	/**
	 * Clears the stored token and reverts to Basic mode.
	 * Caller is responsible for persisting the absence to UserSettings.
	 */
	public void clear() {
		proLicense = false;
		licenseInfo = null;
	}
	
	/** Whether a Pro license is active. */
	public boolean isProLicense() {
		return proLicense;
	}
	
	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}
	
	// ---------------------------------------------------------
	// Internal helpers
	// ---------------------------------------------------------
	
	/**
	 * Pads a base64 string to a multiple of 4 characters so standard decoder can handle base64url strings that omit the trailing '=' characters.
	 */
	private static String padBase64(String s) {
		int rem = s.length() % 4;
		return (rem == 0) ? s : s + "=".repeat(4 - rem);
	}
	
	/**
	 * Minimal JSON string value extractor (no external JSON library dependency).
	 * Handles the known fixed-format payload — e.g. {@code "application":"xtranslator"}.
	 */
	private static String extractString(String json, String key) {
		Pattern p = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]+)\"");
		Matcher m = p.matcher(json);
		return m.find() ? m.group(1) : null;
	}
	
	/**
	 * Minimal JSON long value extractor.
	 */
	private static long extractLong(String json, String key) {
		Pattern p = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\\d+)");
		Matcher m = p.matcher(json);
		return m.find() ? Long.parseLong(m.group(1)) : 0L;
	}
	
}

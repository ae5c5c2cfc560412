/*
 * Sends analytics events through FlurryAgent: API call types are logged under one event name with
 * the type as a parameter, and own-ad transitions under another event name with a caller-chosen
 * key.
 */
package com.belbelix.caseopener.utils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class LogHelper {
	private static final String ACTION_API_CALL	= "API_CALL";

	private static final String API_CALL_TYPE			= "API_CALL_TYPE";
	public static final String GET_CASES					= "GET_CASES";
	public static final String GET_INFO						= "GET_INFO";
	public static final String GET_INVENTORY			= "GET_INVENTORY";
	public static final String GET_INVENTORY_CONTRACT			= "GET_INVENTORY_CONTRACT";
	public static final String GET_CONTRACT				= "GET_CONTRACT";
	public static final String GET_INVENTORY_JACKPOT			= "GET_INVENTORY_JACKPOT";
	public static final String GET_SPECIFIC_CASE	= "GET_SPECIFIC_CASE";
	public static final String POST_OPEN_CASE			= "OPEN_CASE";
	public static final String POST_JACKPOT	= "JACKPOT";
	public static final String POST_SELL_GUN		= "SELL_GUN";
	public static final String EXCHANGE_BLUETOOTH = "EXCHANGE_BLUETOOTH";
	public static final String EXCHANGE_GOOGLE_PLAY = "EXCHANGE_GOOGLE_PLAY";
	public static final String GET_RANKS = "GET_RANKS";

	/**
	 * Catches Throwable, so an analytics failure only prints a stack trace and never reaches the
	 * caller.
	 */
	public static void LogAction(final String apiCallType) {
		try {
			FlurryAgent.logEvent(ACTION_API_CALL, new HashMap<String, String>() {{ put(API_CALL_TYPE, apiCallType); }});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static final String ACTION_OWN_AD_TRANSITION = "OWN_AD_TRANSITION";
	/**
	 * entity becomes the parameter key and appName its value, so each call logs a single pair.
	 */
	public static void LogOwnAdTransition(final String entity, final String appName) {
		try {
			FlurryAgent.logEvent(ACTION_OWN_AD_TRANSITION, new HashMap<String, String>() {{ put(entity, appName); }});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}

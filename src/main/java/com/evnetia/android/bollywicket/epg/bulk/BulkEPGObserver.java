/*
 * Command codes shared by the Message.what of client requests and replies, plus the callback that
 * every registered observer receives with the code and the reply object. Each code must stay
 * distinct, because receivers switch on them.
 */
package com.evnetia.android.bollywicket.epg.bulk;

public interface BulkEPGObserver {

	public static final int COMMAND_TYPE_NONE = 0;
	public static final int COMMAND_TYPE_GET_PROGRAM_LIST = 1;
	public static final int COMMAND_TYPE_UPDATE_EPG_CONFIG = 2;
	public static final int COMMAND_TYPE_GET_CHANNEL_LIST = 3;
	public static final int COMMAND_TYPE_START_EPG_MANAGER= 4;
	public static final int COMMAND_TYPE_STOP_EPG_MANAGER = 5;
	public static final int COMMAND_TYPE_REGISTER_FOR_UPDATE_STATUS = 6;
	public static final int COMMAND_TYPE_UNREGISTER_FOR_UPDATE_STATUS = 7;
	public static final int COMMAND_TYPE_UPDATE_STATUS = 8;
	public static final int COMMAND_TYPE_SEARCH = 9;
	public static final int COMMAND_TYPE_GET_PROGRAM_LIST_WITH_BOUNDS = 10;
	
	void onCompletion(int status, Object data);
	
}

/*
 * Holds int constants for dialog types and message IDs, plus the String keys for button labels,
 * message text or ID, and type. Some values repeat, so those constants cannot be told apart by
 * value.
 */
package com.galrebex.common;

public final class DialogCommon {
	
	/**
	 * The private constructor means the class is never instantiated and only holds constants.
	 */
	private DialogCommon(){}
	
	public static final int WARN    = 0;              //提示信息对话框
	public static final int SUCCESS = 1;
	public static final int ERROR   = 2;
	public static final int FAVOR   = 3;
	public static final int NEWVERSION = 4;
	public static final int EXITHUIPAI = 5;
	/**
	 * Same value as EXITHUIPAI.
	 */
	public static final int HISTORYMAXTIP = 5;
	public static final int DELETERECORD = 8;
	
	public static final int DIALOG_LEFT_MESSAGE  = 100001;
	public static final int HISTORYSETTING= 100002;
	public static final int HISTORY_QUIT_HUIPAI  = 100013;
	
	/**
	 * Same value as DIALOG_LEFT_MESSAGE.
	 */
	public static final int DIALOG_OK_MESSAGE     = 100001 ;
	
	public static final int HISTORY_DELETE_CONFIRM = 100016;
	
	public static final int MAIN_UPDATE_VERSION    = 100007;
	/**
	 *  读取配置信息失败时显示的对话框
	 */
	public static final int MAIN_READ_CONFIG_ERROR = 100010;

	public static final int MAIN_DIALOG_RETURN = 100022;
	
	/**
	 * 历史记录管理删除提醒框
	 */
	public static final int MANAGE_DELETE_CONFIRM = 100019;
	
	
	public static final int DIALOG_RIGHT_MESSAGE = 100004;
	
	/**
	 *  左键标签
	 */
	public static final String LEFT_BUTTON_LABEL = "left_button_label";
	
	/**
	 * 右键标签 
	 */
	public static final String RIGHT_BUTTON_LABEL = "right_button_label";
	
	/**
	 * 对话框消息
	 */
	public static final String SMESSAGE = "smessage";
	
	/**
	 * message 的 key
	 */
	public static final String IMESSAGE = "imessage";
	/**
	 * type值的 key
	 */
	public static final String ITYPE     = "type";
}

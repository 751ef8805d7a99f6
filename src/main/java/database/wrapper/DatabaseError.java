/*
 * Wraps a failure from either backend so callers can classify it without knowing which one
 * produced it. Firebase-side exceptions are classified by their type, and RainbowDB
 * BridgeExceptions by a fixed prefix of their message.
 */
package database.wrapper;

import app.database.BridgeException;

import cloud.NetworkException;
import cloud.QuotaExceededException;

import com.google.firebase.auth.FirebaseAuthException;

/**
 * 数据库错误类 - Database Error
 * 
 * 【实现功能】
 * 1. 包装 Firebase 异常或 RainbowDB 异常
 * 2. 提供错误类型判断方法
 */
public class DatabaseError extends Exception{
	// Firebase 模式的异常
	private java.lang.Exception firebaseException;
	
	// RainbowDB 模式的异常
	private BridgeException error;
	
	/**
	 * 构造函数
	 */
	public DatabaseError(Exception e){
		// Routing is by runtime type, so a BridgeException passed as a plain Exception still lands
		// in the RainbowDB field; a null argument leaves both fields null.
		if(e instanceof BridgeException) {
			this.firebaseException = null;
			this.error = (BridgeException) e;
		} else {
			this.firebaseException = e;
			this.error = null;
		}
	}

	/**
	 * 构造函数（RainbowDB 模式）
	 */
	public DatabaseError(BridgeException error){
		this.firebaseException = null;
		this.error = error;
	}
	
	/**
	 * 判断是否为认证错误
	 */
	public boolean isAuthError(){
		if(firebaseException != null) {
			return firebaseException instanceof FirebaseAuthException;
		}
		return false;
	}
	
	/**
	 * 判断是否为无连接错误
	 */
	public boolean isNoConnectionError(){
		if(firebaseException != null) {
			return firebaseException instanceof NetworkException;
		}
		// RainbowDB 无连接错误
		String msg = (error != null) ? error.getMessage() : "";
		// With no stored error the message is "" and the result is false, as it is for any message
		// that lacks this exact prefix.
		return msg.startsWith("rainbowdb:no connection:");
	}
	
	/**
	 * 判断是否为配额错误
	 */
	public boolean isQuotaError(){
		if(firebaseException != null) {
			return firebaseException instanceof QuotaExceededException;
		}
		// RainbowDB 配额错误
		String msg = (error != null) ? error.getMessage() : "";
		return msg.startsWith("rainbowdb:quota request:");
	}
}

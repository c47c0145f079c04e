package jp.co.ixdadex.healthcare.communicationlibrary.utility;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog.eLogKind;
import jp.co.ixdadex.healthcare.matSystem.BQRecord;

/**
 * Error information class  
 * 
 * エラー情報のクラス  
 */
public class ErrorInfo{
	
	/**
	 *  Tag for log
	 * <br>ログ用タグ
	 */
	protected  static String TAG          = ErrorInfo.class.getSimpleName();

	/**
	 * Error code
	 * <br>エラーコード
	 */
	protected long	code			= 0L;
	
	/**
	 * Extended information
	 * <br>拡張情報
	 */
	protected Object payload        = null;
	
	/**
	 * Previous error information
	 * <br>前回のエラー情報
	 */
	private ErrorInfo previousError = null;

	/**
	 *  Context
	 *  <br> コンテキスト 
	 */
	protected Context mContext;
	
	/**
	 * List of supported platform errors
	 * <br>対応プラットフォームエラーのリスト
	 */
	protected static ArrayList<Long> sSupportedPlatformError = new ArrayList<Long>() ;
	
	/**
	 * Default constructor
	 * <br>デフォルトコンストラクタ
	 */
	public ErrorInfo() {
		code = 0L;
	}
	
	/**
	 * Constructor (specified error code)
	 * <br>コンストラクタ（エラーコード指定）
	 *
	 * @param[in] errCode   Error code 
	 *                      <br>エラーコード
	 */
	public ErrorInfo(final long errCode) {
		// The code passes through convertPlatformError, so a subclass override decides the stored
		// value. Because this runs in a constructor, the override executes before the subclass's
		// own field initializers.
		code = convertPlatformError(errCode);
	}
	
	/**
	 * Constructor (specified error code and subcode)
	 * <br>コンストラクタ（エラーコード、サブコード指定）
	 *
	 * @param[in] errCode   Error code 
	 *                      <br>エラーコード 
	 * @param[in] subErrCode   Sub error code 
	 *                      <br>サブエラーコード
	 */
	public ErrorInfo(final long errCode, final int subErrCode) {
		// The sub code is merged by ErrorInfoConst.createError here, whereas the two-argument
		// setErrorCode merges it with a plain OR.
		code = convertPlatformError(ErrorInfoConst.createError(errCode, subErrCode));
	}

	/**
	 * Get error code
	 * <br>エラーコード取得
	 * 
	 * @pre
	 * - none
	 * 
	 * @post
	 * - none
	 * 
	 * @return code error code
	 * <br>エラーコード
	 */
	public long getErrorCode() {
		UtilityDebugLog.v(TAG, eLogKind.SE, this);
		return code;
	}
	
	/**
	 * Get package name
	 * <br>パッケージ名取得
	 * 
	 * @pre
	 * - none
	 * 
	 * @post
	 * - none
	 * 
	 * @return package name
	 * <br>パッケージ名
	 */
	public String getPackageName() {
		// Falls back to an empty string when no context has been set or the lookup throws.
		String retValue = "";
		UtilityDebugLog.v(TAG, eLogKind.S);
		
		Context context = mContext;
		if(null != context) {
			try {
				retValue = context.getApplicationInfo().packageName;
			} catch (Exception e) {
				retValue = "";
			}
		}
		UtilityDebugLog.v(TAG, eLogKind.E);
		return retValue;
	}
	
	/**
	 * Get previous error information
	 * <br>前回のエラー情報取得
	 * 
	 * @pre
	 * - none
	 * 
	 * @post
	 * - none
	 * 
	 * @return history error information
	 */
	public ErrorInfo getHistory() {
		// Reads here and writes in setHistory both lock this instance, so the link is seen whole
		// across threads.
		synchronized(this){
			return this.previousError;
		}
	}

	/**
	 * Get number of previous pieces of error information
	 * <br>前回のエラー情報の数取得
	 * 
	 * @pre
	 * - none
	 * 
	 * @post
	 * - none
	 * 
	 * @return number of previous pieces of error information
     *<br> 前回のエラー情報の数
	 */
	public int getHistoryNum() {
		// Counts the links of the history chain by recursion, taking one lock per link, so the
		// chain must not loop back to an earlier entry. If A links to B and B links to nothing, A
		// reports 1.
		synchronized(this){
			if(this.previousError == null) {
				return 0;
			}else {
				return 1 + this.previousError.getHistoryNum();
			}
		}		
	}
	
	/**
	 * Get whether processing is successful 
	 * <br>処理成功かどうか取得
 	 * 
	 * @pre
	 * - none
	 * 
	 * @post
	 * - none
	 * 
	 * @retval true  (No error) 
	 * <br>エラー無し
	 * @retval false (Error occurred)
	 * <br>エラー有り
	 */
	public boolean isSuccess() {
		UtilityDebugLog.v(TAG, eLogKind.S);
		// Only the low 32 bits decide success, so a code such as 0x0000000100000000 still counts
		// as success.
		boolean result = ((this.code & 0xFFFFFFFFL) == 0L);
		UtilityDebugLog.v(TAG, eLogKind.E, result);
		return result;
	}

	
	/**
	 * Set context
	 * <br>コンテキスト設定
	 *
	 * @param[in] context  Context 
	 *                       <br> コンテキスト
	 */
	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Set error code
	 * <br>エラーコード設定 
	 * 
	 * @pre
	 * - none
	 * 
	 * @post
	 * - none
	 * 
	 * @param[in] errCode error code
	 * <br>エラーコード
	 */
	public void setErrorCode(final long errCode) {
		UtilityDebugLog.v(TAG, eLogKind.SE);
		this.code = convertPlatformError(errCode);
	}
	
	/**
	 * Set error code and subcode
	 * <br>エラーコード、サブコード設定
	 * 
	 * @pre
	 * - none
	 * 
	 * @post
	 * - none
	 * 
	 * @param[in] errCode    Error code 
	 *                       <br>エラーコード
	 * @param[in] subErrCode    Sub error code 
	 *                       <br>サブエラーコード
	 */
	public void setErrorCode(final long errCode, final int subErrCode) {
		UtilityDebugLog.v(TAG, eLogKind.SE);
		// subErrCode is widened from int to long before the OR, so a negative value sets all 32 upper
		// bits as well.
		this.code = convertPlatformError(errCode | subErrCode);
	}
	
	/**
	 * Set previous error information
	 * <br>前回のエラー情報設定
	 * 
	 * @pre
	 * - none
	 * 
	 * @post
	 * - none
	 * 
	 * @param[in] err previous error information
	 * <br>前回のエラー情報
	 */
	public void setHistory(final ErrorInfo err) {
		synchronized(this){
			this.previousError = err;
		}
	}
	
	/**
	 * Convert error code and return
	 * <br>エラーコードを変換して返す
	 * 
	 * @pre
	 * - none
	 * 
	 * @post
	 * - none
	 * 
	 * @param[in] code    code before error code conversion 
	 *                    <br>エラーコード変換前のエラーコード
	 * @return Converted error code 
	 * <br>変換後のエラーコード
	 */
	protected long convertPlatformError(long code) {
		// The code is kept as given. Because this is protected and every constructor and setter
		// routes through it, an override changes every stored code.
		return code;
	}
	
	/**
	 *  Construct and return a information character string of an object
	 * <br>オブジェクトの情報文字列生成して返す
	 */
	@Override
	public String toString() {
		// データをテキスト形式で保持
		String text = String.format(Locale.US, "0x%016X", code);
		
		// Each earlier error is appended after " < " by recursing through the chain. Codes 1 then
		// 2 give "0x0000000000000001 < 0x0000000000000002".
		synchronized(this){
			if(this.previousError != null) {
				text += " < " + this.previousError;
			}
		}
		return text;
	}
	
	/**
	 * Dummy function for BigQuery sending (not supported)
	 * <br>BigQuery送信のダミー関数（非対応）
	 * @param[in] projectId   Project id 
	 *                        <br>プロジェクトid
	 * @param[in] datasetId   Dataset id 
	 *                        <br>データセットid
	 * @param[in] tableId   Table id 
	 *                        <br>テーブルid
	 * @param[in] packageName   package name 
	 *                        <br>パッケージ名
	 * @param[in] detail   error detail 
	 *                        <br>エラー詳細
	 */
	public void sendBigQuery(String projectId, String datasetId, String tableId, String packageName, String detail) {

		// Only logs a warning; nothing is sent.
		UtilityDebugLog.w(TAG, eLogKind.M, "not support");
		return;
	}
	
	/**
	 * Configure BigQuery submission function 
	 * <br>BigQuery送信機能設定 
	 * @param[in] bq  BigQuery class 
	 *               <br> BigQueryクラス
	 * @param[in] moduleName  module name 
	 *               <br> モジュール名
	 */
	public void setComTracking(BQRecord bq, String moduleName) {
		// Does nothing; both arguments are ignored.
		return;
	}
	/**
	 * Configure BigQuery accumulation 
	 * <br>BigQuery蓄積数設定 
	 * @param[in] projectId   Project id 
	 *                        <br> プロジェクトid
	 * @param[in] datasetId   Dataset id 
	 *                        <br> データセットid
	 * @param[in] tableId   Table id 
	 *                        <br> テーブルid
	 * @param[in] max  maximum accumulation 
	 *                        <br> 最大蓄積数
	 * @retval true  success 
	 * <br>成功
	 * @retval false  fail
	 *  <br>失敗 
	 */
	public boolean setTankingMaxSize(String projectId, String datasetId, String tableId, int max) {
		// Always reports failure, because no limit is stored here.
		return false;
	}

}

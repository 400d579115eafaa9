/*
 * Callback that receives a single result string through onResult.
 */
package com.selnotec.xiquku.fragb;

public interface KeywordListener {
	void onResult(String result);
}

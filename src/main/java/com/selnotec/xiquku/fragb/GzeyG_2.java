package com.selnotec.xiquku.fragb;

/**
 * Callback that receives a single string result.
 */
public interface GzeyG_2 {
	void onResult(String result);
}

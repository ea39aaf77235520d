/*
 * Declares an empty abstract activity base that only extends KeyActivity.
 */
package com.belnebex.bizo.common;

import com.belnebex.bizo.key.KeyActivity;

public abstract class AppLibraryActivity extends KeyActivity {
	

}

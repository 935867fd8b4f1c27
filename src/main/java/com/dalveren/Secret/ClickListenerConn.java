/*
 * A click listener whose constructor and onClick both do nothing.
 */
package com.dalveren.Secret;

import android.view.View;

public class ClickListenerConn implements View.OnClickListener{	
	public ClickListenerConn(){
	}
	
	@Override
	public void onClick(View v) {
	}

}

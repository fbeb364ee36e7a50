/*
 * Runs once the closing slide has ended: it detaches and destroys the survey view and shows the
 * button again if one is in use. It then clears isSint so the next survey can report "loaded", and
 * passes the close result to onSurveyClosed.
 */
package com.obrirex.markelyticssdkjar;

import android.view.View;

class WebViewRemover implements Runnable {
    private final String result;

    WebViewRemover(String s) {
    	result = s;
    }

    public void run() {
    	ObrirexSDK.viewGroup.removeView(ObrirexSDK.webView);
    	ObrirexSDK.webView.destroy();
		 
    	try {
    		if (ObrirexSDK.isButtonShown) {
    			ObrirexSDK.surveyButton.setVisibility(View.VISIBLE);
    		}
    	}
    	catch (NullPointerException e) {
    		e.printStackTrace();
    	}
    	
        try {
        	ObrirexSDK.isSint = false;
        	ObrirexSDK.mListener.onSurveyClosed(result);
        }
        catch (NullPointerException e) {
        	e.printStackTrace();
        }
    }
}

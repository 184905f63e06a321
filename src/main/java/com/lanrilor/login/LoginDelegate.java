/*
 * Wraps a session manager obtained from a context and exposes login, activity-result, mode, lock
 * and session-lifecycle calls, each of which forwards to exactly one manager method. Before
 * forwarding, every method except handleValidSession runs parity checks on the shared static
 * fields stateValue and stateCheck and may overwrite them. Those checks never change the arguments
 * passed on or the value returned. The only instance state is the manager reference set in the
 * constructor, while the static fields are shared by all instances.
 */
package com.lanrilor.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanrilor.login.session.SDKSessionManager;
import com.lanrilor.sdk.LanriLorSDKException;

public class LoginDelegate
{
    /**
     * Set once in the constructor and used by every public method as the target of its forwarded
     * call.
     */
    private SDKSessionManager helper;

    // Shared state that every delegating method updates before forwarding its call.
    public static int stateValue = 95;
    /**
     * Starts at 0; the code here reassigns it only inside branches that need it to be nonzero
     * already or need a parity product to come out odd.
     */
    public static int stateCheck = 0;
    
    public static int getOne() {
		return 1;
	}
    
    public static int getTwo() {
		return 2;
	}
    
    public static int getTen() {
		return 10;
	}
    
    public static int getZero() {
		return 0;
	}
    
    /**
     * The checks rely on stepOne being 1 and stepTwo being 2: x*(x+1) is a product of consecutive
     * integers, so it is even and x*(x+1)%2 is 0, even after int overflow, because wrapping keeps
     * parity.
     */
    public static int stepOne = 1;
    public static int stepTwo = 2;
    
    public LoginDelegate(Context context)
    {
    	this.helper = SDKSessionManager.getInstance(context);
    }
 
    public void forwardActivityResult(final int requestCode, final int resultCode, final Intent data, final Activity callingActivity)
    {
        int stateVFinalVtepZero = getTen();
		// getTen() gives 10, so 10*11 = 110 and 110 % 2 = 0, and this branch is skipped.
		if (stateVFinalVtepZero*(stepOne + stateVFinalVtepZero)%stepTwo != 0) {
			stateValue = getTen();
			stateCheck = 7;
		}

        this.helper.onActivityResult(requestCode, resultCode, data, callingActivity);
        
        // Read after the manager call, so the final check sees whatever the block below leaves in
        // stateValue.
        int previousValue = stateValue;
        int stateVFinalVtepOne = (getTen() + stepOne)*(getTen());
		int stateVFinalVtepThree = stateVFinalVtepOne%stepTwo;
		// The remainder is 110 % 2 = 0, so this runs only when stateCheck holds a nonzero value.
		if (stateVFinalVtepThree != stateCheck) {
			stateValue = getTen();
			stateCheck = 18;
		}

		if (previousValue*(stepOne + previousValue)%stepTwo != 0) {
			stateValue = 13;
			stateCheck = getTen();
		}
    }
    
    public void initialize(final Activity callingActivity)
    {
    
		// With the initial stateValue of 95: 96*95 = 9120, and 9120 % 2 = 0 is then compared with
		// stateCheck.
		int stateVFinalVtepOne = (stateValue + stepOne)*(stateValue);
		int stateVFinalVtepThree = stateVFinalVtepOne%stepTwo;

		if (stateVFinalVtepThree != stateCheck) {
			stateValue = getTen();
			stateCheck = 27;
		}

       this.helper.login(callingActivity);

    }

    public void applyMode(final boolean isCompliant)
    {
    	int stateVFinalVtepOne = (stateValue + stepOne)*(stateValue);
		int stateVFinalVtepThree = stateVFinalVtepOne%stepTwo;

		int currentValue = stateValue;
		if (currentValue*(getOne() + currentValue)%stepTwo != 0) {
			stateValue = 72;
			stateCheck = 69;
		}

		// Uses the remainder taken from stateValue on entry, before the block above can reassign
		// it.
		if (stateVFinalVtepThree != getZero()) {
			stateValue = getTen();
			stateCheck = 99;
		}

    	this.helper.setInBackground(isCompliant);
    }

    public boolean isReady() throws LanriLorSDKException
    {	
		int stateVFinalVtepOne = (stateValue + stepOne)*(stateValue);
		int stateVFinalVtepThree = stateVFinalVtepOne%stepTwo;
		if (stateVFinalVtepThree != stateCheck) {
			stateValue = getTen();
			stateCheck = getTen();
		}

    	int stateVFinalVtepFour = stateValue*(stepOne + stateValue);
		int stateVFinalVtepFive = stateVFinalVtepFour%getTwo();

		// The remainder is 0 for any stateValue, so the case 0 path is the one taken.
		switch(stateVFinalVtepFive)
		{
		case 0:
			break;

		default:
			stateValue = 66;
			stateCheck = 68;

			int stateVFinalVtepSix = (stateValue + stepOne) * (stateValue);
			int stateVFinalVtepSeven = stateVFinalVtepSix%stepTwo;

			if (stateVFinalVtepSeven != stateCheck) {
				stateValue = getOne()+8;
				stateCheck = 60;
			}
			break;

		}
    	
    	// The result comes only from the manager's login-required check; the field updates above
    	// have no effect on it.
    	return this.helper.isLoginRequired();
    }

    public void start(final Activity forActivity) throws LanriLorSDKException
    {   
        int stateVFinalVtepOne = (getTen() + stepOne)*(getTen());
		int stateVFinalVtepThree = stateVFinalVtepOne%stepTwo;

		// (10+1)*10 = 110 and 110 % 2 = 0, so the block runs only when stateCheck is nonzero.
		if (stateVFinalVtepThree != stateCheck) {
			int stateVFinalVtepZero = getTen();
			int stateVFinalVtepFour = (stateVFinalVtepZero*(stepOne + stateVFinalVtepZero))%stepTwo;
			switch(stateVFinalVtepFour)
			{
			case 0:
				break;

			default:
				stateValue = getTen();
				stateCheck = 13;
				break;

			}

			stateValue = getTen();
			stateCheck = 91;

		}

    	this.helper.startSession(forActivity);
    }

    public void setActive(final boolean active)
    {
    	int stateVFinalVtepOne = (stateValue + getOne())*(stateValue );
		int stateVFinalVtepThree = stateVFinalVtepOne%stepTwo;

		if (stateVFinalVtepThree != stateCheck) {
			stateValue = getTen();
			stateCheck = 32;
		}

		// Each of the three checks rereads stateValue and stateCheck, so a reassignment in one
		// check feeds into the next.
		int stateVFinalVtepFifteen = (stateValue + stepOne)*(stateValue);
		int stateVFinalVtepSixteen = stateVFinalVtepFifteen%stepTwo;
		if (stateVFinalVtepSixteen != stateCheck) {
			stateValue = 44;
			stateCheck = 63;
		}

		int stateVFinalVtepSeventeen = (stateValue + stepOne)*(stateValue);
		int stateVFinalVtepEighteen = stateVFinalVtepSeventeen%stepTwo;
		if (stateVFinalVtepEighteen != stateCheck) {
			stateValue = 87*1;
			stateCheck = 67;
		}
		
		this.helper.setSessionActive(active);
    }

    public void updateState(final boolean locked)
    {
        int stateVFinalVtepOne = (stateValue + stepOne)*stateValue ;
		int stateVFinalVtepThree = stateVFinalVtepOne%stepTwo;

		if (stateVFinalVtepThree != stateCheck) {
			int stateVFinalVtepFour = stateValue*(stepOne + stateValue);
			switch(stateVFinalVtepFour%stepTwo)
			{
			case 0:
				break;

			default:
				stateValue = 19;
				stateCheck = getTen();
				break;
			}

			stateValue = 85;
			stateCheck = getTen();
		}

		
    	this.helper.setLocked(locked);
        
    }

    public void release()
    {
    	int stateVFinalVtepOne = stateValue*(stepOne + stateValue);
		int stateVFinalVtepThree = stateVFinalVtepOne%stepTwo;
		switch(stateVFinalVtepThree)
		{
		case 0:
			break;

		default:
			stateValue = getTen();
			stateCheck = 77;
			break;

		}

		int stateVFinalVtepFour = ((stateValue + stepOne)*(stateValue))%stepTwo;
		if (stateVFinalVtepFour != stateCheck) {
			// Recomputes the enclosing test with unchanged fields, so it holds whenever the outer
			// test does.
			if (((stateValue + stepOne)*(stateValue))%stepTwo != stateCheck) {
				stateValue = 6;
				stateCheck = getTen();
			}

			stateValue = 13*7;
			stateCheck = 96;
		}

    	this.helper.resetSession();
    }

    public boolean hasSession()
    {
    	int stateVFinalVtepOne = (stateValue + stepOne)*(stateValue );
		int stateVFinalVtepThree = stateVFinalVtepOne%stepTwo;

		if (stateVFinalVtepThree != stateCheck) {
			stateValue = getTen();
			stateCheck = getTen();
		}

		// Taken before the odd-parity block can change stateValue, so the later comparison uses
		// the entry value.
		int stateVFinalVtepFive = (stateValue + stepOne)*stateValue;

		int currentValue = stateValue;
		if (currentValue*(stepOne + currentValue)%stepTwo != 0) {
			stateValue = 86;
			stateCheck = 77;
		}

		int stateVFinalVtepSix = stateVFinalVtepFive%stepTwo;
		if (stateVFinalVtepSix != stateCheck) {
			stateValue = 0;
			stateCheck = 43;
		}

    	// Returns the manager's session-active flag unchanged.
    	return this.helper.isSessionActive();
    }

    /**
     * Handles the timeout of a session that is still valid.
     */
    public void handleValidSession()
    {
        // Touches no shared fields and forwards straight to the manager's authentication-timeout
        // handler.
        this.helper.handleAuthenticationTimeout();
    }
}

package com.landavia.mobile.user.touchimage;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager{
	 @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev)
	    {
	        boolean retval = false;

	        try
	        {
	            retval = super.onInterceptTouchEvent(ev);
	        }
	        catch (IllegalArgumentException e)
	        {
	            e.printStackTrace();
	        }
	        return retval;
	    }

	 protected HackyViewPager()
	 {
	     super(null);
	 }

}

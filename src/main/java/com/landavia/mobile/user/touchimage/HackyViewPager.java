/*
 * A ViewPager that catches IllegalArgumentException thrown during the superclass's touch
 * interception. It prints the exception and reports the event as not intercepted, so child views
 * still receive it.
 */
package com.landavia.mobile.user.touchimage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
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

	 public HackyViewPager(Context context, AttributeSet attrs)
	 {
	     super(context, attrs);
	 }

}

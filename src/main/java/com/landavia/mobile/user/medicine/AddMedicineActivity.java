/*
 * Shows a two-tab screen for adding a medication record, with one AddMedicineOptionFragment form
 * per tab, and sends the activity toolbar's action button to the form that is showing. onCreate
 * builds one HabitAdapter that acts as the pager's page source, the tab strip's page-change
 * listener and the toolbar's function listener. Page creation, page selection and the toolbar
 * click therefore all meet in its selectFragment field. Back on the toolbar ends the activity
 * through UserApplication.
 */
package com.landavia.mobile.user.medicine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.PagerSlidingTabStrip;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

public class AddMedicineActivity extends SwipeBackActivity implements onBackListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_medicine);

        ToolBar toolbar = (ToolBar) findViewById(R.id.head);
        toolbar.setBackListener(this);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        HabitAdapter adapter = new HabitAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        // The adapter is registered with the tab strip as its page-change listener, not with the
        // pager directly.
        tabs.setOnPageChangeListener(adapter);
        toolbar.setFunctionListener(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to super. Results of pickers that a form started with
        // Fragment.startActivityForResult reach that form from there.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onToolbarBackClick() {
        UserApplication.getInstance().finishActivity(this);
    }

    /**
     * One object plays three roles, so the page the user selects decides which form gets the
     * toolbar action.
     */
    private class HabitAdapter extends FragmentPagerAdapter implements
            ViewPager.OnPageChangeListener, onFunctionListener {
        /**
         * The first page until onPageSelected picks another.
         */
        private AddMedicineOptionFragment selectFragment;
        /**
         * Filled in the order that getItem creates pages. onPageSelected indexes it by page
         * position, so it assumes creation order matches page order.
         */
        private List<AddMedicineOptionFragment> fragmentList = new ArrayList<AddMedicineOptionFragment>();
        private List<String> titles = new ArrayList<String>();

        public HabitAdapter(FragmentManager fm) {
            super(fm);
            titles.add("进口");
            titles.add("国产");
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            // The two titles set the page count.
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment manager does not already hold
            // the page's fragment. Each call builds a new form and appends it to fragmentList.
            AddMedicineOptionFragment fragment = new AddMedicineOptionFragment();
            Bundle args = new Bundle();
            // The page's origin, sent as drugClassID: 1 进口, 0 国产, as records read inOut.
            args.putInt("FragmentPosition", position == 0 ? 1 : 0);
            fragment.setArguments(args);
            fragmentList.add(fragment);
            // Page 0 shows first, so its form is the toolbar target before any page-change event
            // arrives.
            if (position == 0)
                selectFragment = fragment;
            return fragment;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            selectFragment = fragmentList.get(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onToolbarFunctionClick() {
            // Does nothing if no page has been created yet.
            if (selectFragment != null)
                selectFragment.onToolbarFunctionClick();
        }
    }

}
